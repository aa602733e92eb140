/*
 * Builds a partial hub update for a group: the id is always set, while name, description and icon
 * URL are filled only when hasChanges on the constructor's entity reports that property changed.
 * The icon becomes a data URI, and any failure while building it is logged and sends no URL.
 */
package jetbrains.youtrack.ring.export.dto

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import kotlinx.dnq.util.hasChanges

class UpdateGroupHubDtoBuilder(private val oldEntity: XdUserGroup) : HubDtoBuilder<XdUserGroup, UserGroupJSON> {
    override fun build(entity: XdUserGroup): UserGroupJSON = UserGroupJSON().apply {
        id = entity.hubUuidNotNull

        if (oldEntity hasChanges XdUserGroup::name) {
            name = entity.name
        }

        if (oldEntity hasChanges XdUserGroup::description) {
            description = entity.description
        }

        // When the new group has no icon, no icon URL is sent, even if the icon changed.
        if (entity.icon != null) {
            if (oldEntity hasChanges XdUserGroup::icon) {
                iconUrl = getIconDataURI(entity)
            }
        }
    }

    private fun getIconDataURI(group: XdUserGroup): String? {
        return try {
            val icon = group.icon
            if (icon != null) {
                // A missing mime type or content throws here and is caught below.
                DataURI(
                    icon.mimeType!!,
                    icon.content!!
                ).dataURI
            } else {
                null
            }
        } catch (e: Exception) {
            persistentLog.warn("Can't export icon", e)
            null
        }
    }
}
