/*
 * Holds a pending quick fix for one user whose Hub mapping must be redone, and applying it exports
 * that user to Hub again. The companion's new deletes earlier fixes linked to the same user before
 * creating one. The CASCADE policy on the link means deleting the user also deletes its fix. apply
 * clears hubUuid before calling the export adapter and returns the adapter's result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdUserMappingQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdUserMappingQuickFix>("UserMappingQuickFix", LegacyStoreContainer) {
        fun new(user: XdUser): XdUserMappingQuickFix {
            // Replace any existing quick fix for the same user
            all().filter { it.user eq user }.toList().forEach { it.delete() }

            return new {
                this.user = user
            }
        }
    }

    var user by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // Drop the stale Hub mapping so the user is exported afresh
        user.hubUuid = null
        // Nothing here catches exceptions, so any failure thrown by the export reaches the caller.
        return hubAdapterFactory.getUserAdapter(ExportUserHubDtoBuilder()).export(user)
    }
}
