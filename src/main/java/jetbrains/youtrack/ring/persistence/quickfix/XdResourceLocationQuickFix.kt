/*
 * A stored quick fix for one YouTrack project that, when applied, moves the project's Hub resource
 * into a matching Hub project. The factory in the companion deletes older fixes for the same
 * project before it creates a new one. apply looks up the resource by the project's Hub UUID. It
 * then either moves the resource into a Hub project with the same name, found or newly created, or
 * renames the Hub project the resource already belongs to. The outcome is wrapped in a success or
 * failure export result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink1

class XdResourceLocationQuickFix(entity: Entity) : XdHubMappingQuickFix(entity) {
    /**
     * With CASCADE, deleting the linked project also deletes this fix.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdResourceLocationQuickFix>("ResourceLocationQuickFix", LegacyStoreContainer) {

        fun new(project: XdProject): XdResourceLocationQuickFix {
            // Removing earlier fixes for this project first means the new fix replaces them.
            XdResourceLocationQuickFix.all()
                .filter { it.project eq project }
                .toList()
                .forEach { it.delete() }

            return XdResourceLocationQuickFix.new {
                this.project = project
            }
        }
    }

    override fun apply(): HubExportResult {
        return try {
            val uuid = project.hubUuidNotNull

            val resource = ringApi.resourceDAO.get(uuid)
            // A move is chosen if the resource sits in the global Hub project, shares its Hub
            // project with another resource of this service, or a Hub project with this name
            // already exists.
            when {
                resource?.project?.isGlobal == true -> moveProject()
                resource.hasYouTrackResourceSiblings(uuid) -> moveProject()
                ringApi.projectDAO.getByName(project.name).isNotEmpty() -> moveProject()
                else -> ringApi.projectDAO.update(resource?.project?.id, ProjectJSON().also { it.name = project.name })
            }

            SuccessExportResult(uuid, "Project ${project.name} has been moved to the corresponding Hub project")
        } catch (e: Exception) {
            FailureExportResult("Failed to apply Hub resource location quickfix", e)
        }
    }

    /**
     * This returns false when the resource or its Hub project is null.
     */
    private fun Resource?.hasYouTrackResourceSiblings(targetId: String): Boolean {
        return this?.project
            ?.resources
            ?.any { it.service.id == ringSettings.serviceId && it.id != targetId }
            ?: false
    }

    private fun moveProject() {
        val hubProjects = ringApi.projectDAO.getByName(project.name)
        // The first Hub project with the same name is reused, so duplicates by name are not
        // created.
        val projectId = if (hubProjects.isNotEmpty()) {
            hubProjects.first()?.id
        } else {
            ringApi.projectDAO.create(ProjectDtoBuilder().buildProject(project)).id
        }

        ringApi.projectDAO.addResource(projectId!!, project.hubUuidNotNull)
    }
}
