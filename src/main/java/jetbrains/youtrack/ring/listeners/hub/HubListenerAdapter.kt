/*
 * Listener base whose three callbacks do nothing, so subclasses override only the events they
 * need.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener

open class HubListenerAdapter<T : IdItem> : Listener<T> {
    override fun updated(updated: Event) {}

    override fun added(added: Event) {}

    override fun removed(removed: Event) {}
}
