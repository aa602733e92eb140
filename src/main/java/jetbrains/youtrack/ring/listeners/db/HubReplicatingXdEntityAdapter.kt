/*
 * Passes entity add, update and remove events to Hub through open hooks, with a guard before each
 * change. The *SyncBeforeConstraints callbacks call hubReadOnlyManager.assertIsNotReadOnly, and
 * the *Sync callbacks call added, updated or removed inside a ringAuditLog activity. A callback
 * does nothing when ring notifications are suspended for the current thread or ringConfig is
 * disabled. Updates also pass only when areChangesInterestingForHub returns true.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.maintenance.hubReadOnlyManager
import jetbrains.youtrack.ring.ringAuditLog
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener

abstract class HubReplicatingXdEntityAdapter<T : XdEntity> : XdEntityListener<T> {

    override fun addedSyncBeforeConstraints(added: T) {
        // The thread suspension flag is checked first, so a suspended thread never reads
        // ringConfig.
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }
    override fun updatedSyncBeforeConstraints(old: T, current: T) {
        // The interest check runs before isEnabled, so a subclass filter is still evaluated when
        // ring is disabled.
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && areChangesInterestingForHub(old, current) && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }
    override fun removedSyncBeforeConstraints(removed: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }
    override fun addedSync(added: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            ringAuditLog.withActivity("Entity listener: ${added.entity.type} created") {
                added(added)
            }
        }
    }
    override fun updatedSync(old: T, current: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && areChangesInterestingForHub(old, current) && ringConfig.isEnabled) {
            ringAuditLog.withActivity("Entity listener: ${old.entity.type} updated") {
                updated(old, current)
            }
        }
    }

    override fun removedSync(removed: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            ringAuditLog.withActivity("Entity listener: ${removed.entity.type} removed") {
                removed(removed)
            }
        }
    }

    /**
     * Default hooks do nothing, so an event a subclass does not override only opens an empty audit
     * activity.
     */
    open fun added(added: T) {}

    open fun updated(old: T, current: T) {}

    open fun removed(removed: T) {}

    /**
     * Default treats every update as relevant; overriding it narrows both the read-only check and
     * the updated hook.
     */
    open fun areChangesInterestingForHub(old: T, current: T) : Boolean {
        return true
    }
}
