/*
 * Base class for entity listeners that replicate local entity changes to Hub. Each sync callback
 * forwards to a subclass hook only when ring notifications are not suspended for the current
 * thread and ring is enabled. Updates must also pass areChangesInterestingForHub. Each forwarded
 * hook runs inside a ringAuditLog activity labelled with the entity type and operation. The
 * BeforeConstraints callbacks use the same guards but only call
 * hubReadOnlyManager.assertIsNotReadOnly, so a change that would be replicated is checked against
 * read-only mode.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.maintenance.hubReadOnlyManager
import jetbrains.youtrack.ring.ringAuditLog

abstract class HubReplicatingEntityAdapter<T : Entity> : EntityAdapter<T>() {


    /**
     * Subclass hooks are reached only through the guarded callbacks below, never directly.
     */
    protected abstract fun added(added: T)
    protected abstract fun updated(old: T, current: T)
    protected abstract fun removed(removed: T)
    /**
     * Checked after the suspension test but before ringConfig.isEnabled. Implementations can
     * therefore run while ring is disabled.
     */
    protected abstract fun areChangesInterestingForHub(old: T, current: T): Boolean

    override fun addedSync(added: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            // Labelled with added.type. The update path uses old.type and the remove path
            // removed.type.
            ringAuditLog.withActivity("Entity listener: ${added.type} created") {
                this.added(added)
            }
        }
    }

    override fun updatedSync(old: T, current: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && areChangesInterestingForHub(old, current)
                && ringConfig.isEnabled) {
            ringAuditLog.withActivity("Entity listener: ${old.type} updated") {
                updated(old, current)
            }
        }
    }

    override fun removedSync(removed: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            ringAuditLog.withActivity("Entity listener: ${removed.type} removed") {
                this.removed(removed)
            }
        }
    }

    /**
     * Guarded exactly like removedSync. When notifications are suspended or ring is disabled, no
     * read-only assertion is made.
     */
    override fun removedSyncBeforeConstraints(removed: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }

    override fun updatedSyncBeforeConstraints(old: T, current: T) {
        // Uses the same three conditions as updatedSync, so only updates that would actually be
        // replicated are checked against read-only mode.
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && areChangesInterestingForHub(old, current) && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }

    override fun addedSyncBeforeConstraints(added: T) {
        if (!HubReplicatingMarker.areRingNotificationsForThreadSuspended() && ringConfig.isEnabled) {
            hubReadOnlyManager.assertIsNotReadOnly()
        }
    }
}
