/*
 * Pushes YouTrack projects into Hub as resources and attaches each resource to a Hub project.
 * bulkExport fetches the IDs of the Hub resources that belong to this service. It updates projects
 * whose stored hubUuid is among those IDs and adds the rest. add creates the resource, or reuses
 * an existing one when Hub answers 409, and stores its ID in hubUuid. It then links the resource
 * to a Hub project taken from an export spec, matched by key or name, or newly created; update and
 * remove act only when hubUuid is set.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.ProjectClient
import jetbrains.jetpass.client.accounts.ResourceClient
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdProjectExportSpec
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.ProjectDtoBuilder
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

open class ProjectHubSyncAdapter : XdEntityHubSyncAdapter<XdProject>() {
    protected val dtoBuilder = ProjectDtoBuilder()
    private val resourceClient: ResourceClient
        get() = hubClient.accountsClient.resourceClient
    protected val projectClient: ProjectClient
        get() = hubClient.accountsClient.projectClient

    override fun bulkExport(entities: Iterable<XdProject>) {
        val filter = Filter()
        filter.query("service: ${ringSettings.serviceId}")
        // Asks for every resource of this service in one page, fetching only the ID field, so the
        // membership check below sees the full set.
        filter.top(Int.MAX_VALUE)
        val resourcePage = resourceClient.getResourcePage(filter, Partial.resource(Partial.Resource.ID))
        val resourceIds = resourcePage.resources.map { it.id }

        // Update failures are logged per project and the loop goes on; add catches its own
        // exceptions and returns a FailureExportResult instead of throwing.
        entities.forEach {
            val localProject = it
            if (resourceIds.contains(localProject.hubUuid)) {
                try {
                    update(localProject)
                } catch (ex: WebApplicationException) {
                    // The Hub response body is used as the log message, since it carries the
                    // server's error text.
                    val message = ex.response.readEntity(String::class.java)
                    logger.warn(message, ex)
                    persistentLog.warn("Got error while exporting data into Hub: $message")
                } catch (ex: Exception) {
                    logger.warn("", ex)
                    persistentLog.warn("Got error while exporting data into Hub: ${ex.message}")
                }
            } else {
                add(localProject)
            }
        }
    }

    /**
     * hubUuid is assigned before the linking step, so it stays set even when linking throws and
     * the outer catch returns a FailureExportResult.
     */
    override fun add(youtrackEntity: XdProject): HubExportResult {
        return try {
            val hubResource = addResource(youtrackEntity)
            youtrackEntity.hubUuid = hubResource.id
            try {
                val hubProject = findProjectToLinkWith(youtrackEntity) ?: projectClient.createProject(dtoBuilder.buildProject(youtrackEntity), null)
                retry {
                    ringApi.projectDAO.addResource(hubProject.id, hubResource.id!!)
                }
            } catch (ex: NotUniqueFieldException) {
                retry { ringApi.projectDAO.addResource(findProjectToLinkWith(youtrackEntity)!!.id, hubResource.id!!) }
            }
            SuccessExportResult(hubResource.id!!, "${youtrackEntity.displayName} exported into Hub")
        } catch (ex: Exception) {
            FailureExportResult("The following project cannot be exported to Hub: " + youtrackEntity.displayName, ex)
        }
    }

    /**
     * The DTO is rebuilt from current project data and given the stored hubUuid, so Hub overwrites
     * the existing resource instead of creating one.
     */
    override fun update(youtrackEntity: XdProject) {
        val resourceId = youtrackEntity.hubUuid
        if (resourceId != null) {
            val resource = dtoBuilder.build(youtrackEntity)
            resource.id = resourceId
            retry { ringApi.resourceDAO.update(resourceId, resource) }
        } else logger.warn("No associated Hub resource found for YouTrack project " + youtrackEntity.displayName)
    }

    override fun remove(youtrackEntity: XdProject) {
        val resourceId = youtrackEntity.hubUuid
        if (resourceId != null) {
            try {
                ringApi.resourceDAO.delete(resourceId)
            } catch (ex: ItemNotFoundException) {
                logger.info("Skipping resource $resourceId removal. Resource doesn't exist in Hub.")
            }
        } else logger.warn("No associated Hub resource found for YouTrack project " + youtrackEntity.displayName)
    }

    private fun addResource(project: XdProject): ResourceJSON {
        val json = dtoBuilder.build(project)
        return try {
            val hubResource = retry { resourceClient.createResource(json, null) }
            logger.info("Project " + project.displayName + " exported as Hub resource '" + hubResource.name + "' with UUID " + hubResource.id)
            hubResource
        } catch (e: WebApplicationException) {
            logger.warn("Hub resource export failed: " + e.response.readEntity(String::class.java))
            // On conflict, link with the resource that already exists in Hub
            if (e.response.status == 409) {
                return findResourceToLinkWith(json)
            }
            throw e
        }
    }

    /**
     * Tries an exact name lookup first, then a key query, and takes the first hit; for example,
     * key ABC becomes the query "key: {ABC}". An empty result throws IllegalStateException, which
     * add turns into a FailureExportResult.
     */
    private fun findResourceToLinkWith(resourceJson: ResourceJSON): ResourceJSON {
        var resource = resourceClient.getResourceByName(resourceJson.name!!, null)
        if (resource == null) {
            val filter = Filter().query("key: {${resourceJson.key}}")
            val items = resourceClient.getResourcePage(filter, null).items
            if (items.isEmpty()) {
                throw IllegalStateException("Resource " + resourceJson.name + " can't be exported into Hub: conflict has been detected and there's nothing suitable to link with")
            }
            resource = items[0]
        }

        return resource
    }

    /**
     * An export spec for this project takes priority; it is deleted once its Hub project is found,
     * so later calls fall back to matching.
     */
    internal fun findProjectToLinkWith(localProject: XdProject): Project? {
        var exportSpec = XdProjectExportSpec.all().filter { it.localProject eq localProject }.firstOrNull()
        if (exportSpec != null) {
            val hubProject = projectClient.getProject(exportSpec.hubProjectToExportResourceInto, null)
            if (hubProject != null) {
                exportSpec.delete()
                return hubProject
            }

            logger.warn("Failed to add resource " + localProject.displayName +
                    " to a project " + exportSpec.hubProjectToExportResourceInto +
                    ". Desired project does not seem to exist in Hub")
        }

        // Without a usable spec, scans all projects with archived(true) set on the filter and
        // returns the first one whose key equals shortName or whose name equals name, ignoring
        // case; for example, shortName "demo" matches key "DEMO".
        val filter = ProjectClient.filter()
        filter.top(Int.MAX_VALUE)
        filter.archived(true)
        return projectClient.getProjectPage(filter, null).projects.firstOrNull {
            it.key.equals(localProject.shortName, true) || it.name.equals(localProject.name, true)
        }
    }

    /**
     * The companion supplies the logger used by every method here.
     */
    companion object : KLogging()
}
