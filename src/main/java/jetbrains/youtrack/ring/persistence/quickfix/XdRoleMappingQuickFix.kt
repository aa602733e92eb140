/*
 * A stored quick fix for one role. Applying it clears the role's Hub UUID and exports the role
 * again through the role adapter, returning that adapter's result. The factory in the companion
 * replaces earlier fixes for the same role.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdRoleMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    /**
     * With CASCADE, deleting the linked role also deletes this fix.
     */
    var role by xdLink1(XdRole, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdRoleMappingQuickFix>("RoleMappingQuickFix", LegacyStoreContainer) {

        fun new(role: XdRole): XdRoleMappingQuickFix {
            XdRoleMappingQuickFix.all()
                .filter { it.role eq role }
                .toList()
                .forEach { it.delete() }

            return XdRoleMappingQuickFix.new {
                this.role = role
            }
        }
    }

    override fun apply(): HubExportResult {
        // The UUID is cleared before export, so the adapter receives the role without its earlier
        // Hub mapping.
        role.hubUuid = null
        return hubAdapterFactory.roleAdapter.export(role)
    }
}
