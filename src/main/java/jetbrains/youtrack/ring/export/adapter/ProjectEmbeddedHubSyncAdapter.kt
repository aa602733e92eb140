/*
 * Keeps Hub projects in step with local project changes. Update runs the parent update first, then
 * pushes a freshly built project DTO through the ring API DAO. Remove deletes the Hub project
 * first, then runs the parent remove. Both resolve the Hub id through ringDataStore and log a
 * warning and skip when it is missing. Neither touches the project whose id equals
 * hubGlobalProjectUuid.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubGlobalProjectUuid

import mu.KLogging

class ProjectEmbeddedHubSyncAdapter : ProjectHubSyncAdapter() {
    override fun update(youtrackEntity: XdProject) {
        super.update(youtrackEntity)
        val hubProjectId = ringDataStore.getProjectRingId(youtrackEntity)
        if (hubProjectId == null) {
            logger.warn("Project ${youtrackEntity.displayName} has invalid or missing Hub mappings, skipping update")
            return
        }

        if (isMutable(hubProjectId)) {
            ringApi.projectDAO.update(hubProjectId, dtoBuilder.buildProject(youtrackEntity))
        }
    }

    override fun remove(youtrackEntity: XdProject) {
        val hubProjectId = ringDataStore.getProjectRingId(youtrackEntity)
        if (hubProjectId == null) {
            logger.warn("Project ${youtrackEntity.displayName} has invalid or missing Hub mappings, unable to delete it in Hub")
        } else if (isMutable(hubProjectId)) {
            projectClient.deleteProject(hubProjectId, null)
        }

        // The parent remove runs in every case, even when the Hub id is missing or the project is
        // immutable.
        super.remove(youtrackEntity)
    }

    /**
     * Only the project matching hubGlobalProjectUuid is treated as immutable.
     */
    private fun isMutable(projectUuid: String) = hubGlobalProjectUuid != projectUuid

    companion object : KLogging()
}
