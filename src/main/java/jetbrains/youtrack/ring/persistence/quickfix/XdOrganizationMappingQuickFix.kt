/*
 * Persists a pending fix for one organization's hub mapping. Applying it clears the organization's
 * hub UUID and exports the organization again through the organization adapter, returning the
 * export result. The companion's new deletes older fixes for that organization before creating
 * one.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdOrganizationMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdOrganizationMappingQuickFix>("OrganizationMappingQuickFix", LegacyStoreContainer) {
        // Replaces any existing quick fix for the same organization
        fun new(organization: XdOrganization): XdOrganizationMappingQuickFix {
            // toList collects the matches first, so the deletes do not run while the query is
            // being read.
            all().filter { it.organization eq organization }.toList().forEach { it.delete() }
            return new {
                this.organization = organization
            }
        }
    }

    /**
     * CASCADE deletes this fix when its organization is deleted.
     */
    var organization by xdLink1(XdOrganization, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // Cleared first so the export starts with no stored hub mapping.
        organization.hubUuid = null
        return hubAdapterFactory.organizationAdapter.export(organization)
    }
}
