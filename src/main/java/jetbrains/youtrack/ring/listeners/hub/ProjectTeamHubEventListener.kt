package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.ring.sync.RingTeam

/**
 * This class handles the event fired when a Project Team in JetPass is updated.
 */
class ProjectTeamHubEventListener : FilteringHubEventListener<ProjectTeam>(false) {

    /**
     * Only updates are handled; the team is resolved from Hub and synced locally.
     */
    override fun handleUpdated(event: Event) {
        RingTeam(event.targetId).resolveAndSync()
    }
}
