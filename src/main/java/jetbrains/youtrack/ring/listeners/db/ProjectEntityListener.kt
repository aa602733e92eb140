/*
 * Mirrors the local project lifecycle in Hub through the shared project adapter. A new project is
 * exported, an edited one is sent in its current state, and a deleted one is removed.
 * areChangesInterestingForHub reports a change only when one of six properties changed.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.ring.export.hubAdapterFactory

import kotlinx.dnq.util.hasChanges

/**
 * Mirrors local projects as Hub resources (and Hub projects with the embedded Hub).
 */
class ProjectEntityListener : HubReplicatingXdEntityAdapter<XdProject>() {

    override fun added(added: XdProject) {
        hubAdapterFactory.projectAdapter.export(added)
    }

    override fun updated(old: XdProject, current: XdProject) {
        // old is not passed on; the adapter receives only the current project.
        hubAdapterFactory.projectAdapter.update(current)
    }

    override fun removed(removed: XdProject) {
        hubAdapterFactory.projectAdapter.remove(removed)
    }

    /**
     * Only the fields sent to Hub count.
     */
    override fun areChangesInterestingForHub(old: XdProject, current: XdProject): Boolean {
        // Any one of these six properties changing yields true. Edits to any other property yield
        // false.
        return old.hasChanges(XdProject::name)
            || old.hasChanges(XdProject::shortName)
            || old.hasChanges(XdProject::description)
            || old.hasChanges(XdProject::icon)
            || old.hasChanges(XdProject::archived)
            || old.hasChanges(XdProject::leader)
    }
}
