/*
 * Persists a pending fix for one project's hub mapping. Applying it clears the project's hub UUID
 * and exports the project again through the project adapter. Creating a fix through the
 * companion's new first deletes the existing fixes for that project.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdProjectMappingQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdProjectMappingQuickFix>("ProjectMappingQuickFix", LegacyStoreContainer) {
        // Replaces any existing quick fix for the same project
        fun new(project: XdProject): XdProjectMappingQuickFix {
            // The matches are collected before deletion, so the query is not read while its
            // results are removed.
            all().filter { it.project eq project }.toList().forEach { it.delete() }
            return new {
                this.project = project
            }
        }
    }

    /**
     * If the project is deleted, its fix is deleted too.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun apply(): HubExportResult {
        // Dropping the old UUID makes the export run without the stored mapping.
        project.hubUuid = null
        return hubAdapterFactory.projectAdapter.export(project)
    }
}
