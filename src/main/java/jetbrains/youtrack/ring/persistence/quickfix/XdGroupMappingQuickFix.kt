/*
 * Holds a pending Hub mapping fix for a single user group. Applying it clears the group's Hub UUID
 * and re-exports the group through the group adapter, returning the export result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdGroupMappingQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {
    /**
     * With CASCADE, deleting the group also deletes this fix.
     */
    var group by xdLink1(XdUserGroup, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // The export below then runs with no Hub UUID on the group.
        group.hubUuid = null
        return hubAdapterFactory.getGroupAdapter(ExportGroupHubDtoBuilder()).export(group)
    }

    companion object : XdNaturalEntityType<XdGroupMappingQuickFix>("GroupMappingQuickFix", LegacyStoreContainer) {
        // Replaces any existing quick fix for the same group
        fun new(group: XdUserGroup): XdGroupMappingQuickFix {
            // The query is turned into a list before any deletes, so the deletes do not happen
            // while the query is still being read.
            all().filter { it.group eq group }.toList().forEach { it.delete() }
            return new {
                this.group = group
            }
        }
    }
}
