/*
 * Turns a remote hub user group into a single local XdUserGroup. The secondary constructor fetches
 * the remote group with only the SYNC_PARTIAL fields. resolve then merges the matching local
 * groups into one, or finds or creates one by name. It links that group to the hub id and copies
 * the name, description and icon. A null remote group makes resolve return null without touching
 * local data.
 */
package jetbrains.youtrack.ring.sync

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.setIcon
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.charisma.persistent.xdAllUsersGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingGroup(private val remoteGroup: UserGroup?) {
    companion object : KLogging() {
        /**
         * Only these fields are filled on fetched groups, and syncGroupDetails reads the name,
         * description, icon URL and id from them.
         */
        val SYNC_PARTIAL: FieldPartial<Partial.UserGroup> = Partial.userGroup(
                Partial.UserGroup.ID,
                Partial.UserGroup.ALIASES(Partial.Alias.ID, Partial.Alias.ACTION),
                Partial.UserGroup.NAME,
                Partial.UserGroup.DESCRIPTION,
                Partial.UserGroup.ICON_URL,
                Partial.UserGroup.AUTO_JOIN
        )
    }

    /**
     * The remote fetch happens during construction, before resolve is called.
     */
    constructor(hubGroupUuid: String) : this(hubClient.accountsClient.userGroupClient.getUserGroup(hubGroupUuid, SYNC_PARTIAL))

    fun resolve(): XdUserGroup? {
        if (remoteGroup == null) return null

        val localGroups = MergeIterable.group(remoteGroup)
        val localGroup = if (localGroups.iterator().hasNext()) {
            RingGroupMerger().merge(localGroups)
        } else {
            // The remote name is asserted non-null, so a nameless remote group throws here.
            createGroup(remoteGroup.name!!)
        }
        // The hub id is set before the all-users check, so that group is linked even though its
        // details are never synced.
        localGroup.hubUuid = remoteGroup.id

        if (localGroup == xdAllUsersGroup) {
            return xdAllUsersGroup
        }

        return syncGroupDetails(remoteGroup, localGroup)
    }

    private fun createGroup(name: String): XdUserGroup {
        // An existing group with the same name is reused, so no duplicate name is created.
        return XdUserGroup.all().filter { it.name eq name }.firstOrNull()
                ?: XdUserGroup.new(name)
    }

    private fun syncGroupDetails(remoteGroup: UserGroup, localGroup: XdUserGroup): XdUserGroup {
        if (remoteGroup.name != localGroup.name) {
            // A rename happens only when no local group already has the remote name; otherwise the
            // local name stays and a warning is logged.
            if (XdUserGroup.all().filter { it.name eq remoteGroup.name }.isEmpty) {
                localGroup.name = remoteGroup.name
            } else {
                logger.warn("User Group name ${remoteGroup.name} is not unique in YouTrack and won't be applied")
            }
        }

        localGroup.description = remoteGroup.description
        localGroup.hubUuid = remoteGroup.id

        val iconUrl = remoteGroup.iconUrl
        // A null or empty icon URL clears any existing icon.
        if (iconUrl.isNullOrEmpty()) {
            localGroup.setIcon(null)
        } else {
            try {
                val data = DataURI(iconUrl)
                val icon = XdPersistentFile.new {
                    content = data.content.inputStream()
                    name = "group.img"
                    mimeType = data.mimeType
                }
                localGroup.setIcon(icon)
            } catch (e: IllegalArgumentException) {
                logger.warn("Can't import group icon for group ${localGroup.name}", e)
            }
        }

        return localGroup
    }

}
