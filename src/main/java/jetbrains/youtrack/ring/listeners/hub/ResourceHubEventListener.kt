/*
 * Keeps project links in step with Hub resource events. A removal clears hubUuid on every project
 * pointing at the removed resource, and an update rebuilds hubUuidCache only when some project is
 * linked to that resource.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.toList

class ResourceHubEventListener : FilteringHubEventListener<Resource>(false) {
    override fun handleRemoved(event: Event) {
        // All projects are loaded and compared in memory, not filtered in the query.
        XdProject.all().toList().filter { it.hubUuid == event.targetId }.forEach {
            it.hubUuid = null
        }
    }

    override fun handleUpdated(event: Event) {
        if (XdProject.all().filter { it.hubUuid eq event.targetId }.isNotEmpty) {
            hubUuidCache.recalculate()
        }
        // flush runs whether or not any project matched.
        flush()
    }
}
