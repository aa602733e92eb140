/*
 * Mirrors project pins as Hub favorite projects of the pin's user. Add, update and remove all
 * route through setPinned, which uses the user's Hub uuid to get the favorites client and
 * hubUuidCache to get the project's Hub id. Add also calls the base add after pinning. Remove
 * always unpins regardless of the entity's flag.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.sync.hubUuidCache

open class PinnedProjectHubSyncAdapter: XdEntityHubSyncAdapter<XdProjectPin>() {
    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    override fun add(youtrackEntity: XdProjectPin): HubExportResult {
        setPinned(youtrackEntity)
        return super.add(youtrackEntity)
    }

    override fun update(youtrackEntity: XdProjectPin) {
        setPinned(youtrackEntity)
    }


    override fun remove(youtrackEntity: XdProjectPin) {
        setPinned(youtrackEntity, false)
    }


    /**
     * The pinned default comes from the entity's current flag; remove overrides it with false.
     */
    private fun setPinned(projectPin: XdProjectPin, pinned: Boolean = projectPin.pinned) {
        val client = userClient.getFavoriteProjectsClient(projectPin.user.hubUuidNotNull)
        val projectId = hubUuidCache.getProjectId(projectPin.project.entity)
        // A project with no cached Hub id is skipped silently in both directions.
        if (projectId != null) {
            if (pinned) {
                val json = ProjectJSON()
                json.id = projectId
                client.addFavoriteProject(json, null)
            } else {
                client.removeFavoriteProject(projectId)
            }
        }
    }
}
