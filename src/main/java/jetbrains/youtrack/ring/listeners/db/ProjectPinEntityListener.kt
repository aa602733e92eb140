/*
 * Sends each added, updated or removed project pin to Hub's pinned-projects adapter, and every
 * update counts as relevant.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.ring.export.hubAdapterFactory

/**
 * Open, so subclasses may override these hooks.
 */
open class ProjectPinEntityListener : HubReplicatingXdEntityAdapter<XdProjectPin>() {

    override fun added(added: XdProjectPin) { hubAdapterFactory.pinnedProjectsAdapter.add(added) }

    override fun updated(old: XdProjectPin, current: XdProjectPin) = hubAdapterFactory.pinnedProjectsAdapter.update(current)

    override fun removed(removed: XdProjectPin) = hubAdapterFactory.pinnedProjectsAdapter.remove(removed)
}
