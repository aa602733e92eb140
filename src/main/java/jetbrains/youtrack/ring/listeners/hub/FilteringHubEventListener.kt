/*
 * Queues hub listener callbacks as tasks on remoteApiSyncService and counts every received event.
 * Each task runs in a guarded context: a readonly check, suppressed Ring notifications and the
 * apply marker for the thread, and the hub sync user as temporary principal. It then filters out
 * the service's own events and runs the handler followed by flush. Removal and update tasks also
 * switch off the rule engine for the thread. Subclasses override the three handle methods, which
 * only log by default.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.ExodusException
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.dao.api.Listener
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.failedHubEventsCounter
import jetbrains.youtrack.ring.hubEventSyncUser
import jetbrains.youtrack.ring.ignoredHubEventsCounter
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.processedHubEventsCounter
import jetbrains.youtrack.ring.receivedHubEventsCounter
import jetbrains.youtrack.ring.remoteApiSyncService
import mu.KLogging

/**
 * callOnOwnActions decides whether events whose author equals this service's id still reach the
 * handlers.
 */
abstract class FilteringHubEventListener<T : IdItem>(private val callOnOwnActions: Boolean) : Listener<T> {
    companion object : KLogging()

    override fun added(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        /**
         * The handler is not run here; a closure is queued and runs later inside the sync service.
         * Added events keep business rules active, unlike removals and updates.
         */
        remoteApiSyncService.addEvent { { this.handleAdded(event) }.wrap(event) }
    }

    override fun removed(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        remoteApiSyncService.addEvent { { this.handleRemoved(event) }.wrapSuppressBusinessRules(event) }
    }

    override fun updated(event: Event) {
        receivedHubEventsCounter.incrementAndGet()
        remoteApiSyncService.addEvent { { this.handleUpdated(event) }.wrapSuppressBusinessRules(event) }
    }

    private fun (() -> Unit).wrap(event: Event) {
        try {
            if (isReadonly()) {
                logger.trace("Ignoring Ring event about ${event.targetType}. Environment is readonly.")
                return
            }

            // Ring notifications for this thread stay suspended until the outer finally resumes
            // them and removes the apply marker.
            HubReplicatingMarker.suspendRingNotificationsForThread()
            systemApplyEventMarker.add()
            val user = hubEventSyncUser.entity
            val manager = principalManager
            try {
                manager.setTemporaryServerPrincipal(user)
                // Events caused by this service itself are skipped unless explicitly requested
                if ((ringSettings.serviceId == event.author) && !callOnOwnActions) {
                    // Skipped events count as ignored, not processed; the inner finally still
                    // unsets the principal.
                    ignoredHubEventsCounter.incrementAndGet()
                    return;
                }
                try {
                    logger.debug("Got ${event.targetType} ${event.type} event. Hub id: ${event.targetId}")
                    this()
                    // flush runs only after the handler returns normally, so a handler exception
                    // skips it and counts as a failure.
                    flush()
                    processedHubEventsCounter.incrementAndGet()
                } catch (e: ExodusException) {
                    revert()
                    failedHubEventsCounter.incrementAndGet()
                    logger.error("Got exception while processing Ring event", e)
                } catch (e: Exception) {
                    failedHubEventsCounter.incrementAndGet()
                    logger.error("Got exception while processing Ring event", e)
                }
            } finally {
                manager.unsetTemporaryServerPrincipal()
            }
        } finally {
            HubReplicatingMarker.resumeRingNotificationsForThread()
            systemApplyEventMarker.remove()
        }
    }

    private fun (() -> Unit).wrapSuppressBusinessRules(event: Event) {
        // Records whether the thread already ignores rules, so that finally removes only an ignore
        // added here and leaves an outer suppression in place.
        val rulesAlreadySuspended = ruleEngine.isIgnoreThread
        try {
            if (!rulesAlreadySuspended) {
                ruleEngine.addIgnoreThread()
            }
            wrap(event)
        } finally {
            if (!rulesAlreadySuspended) {
                ruleEngine.removeIgnoreThread()
            }
        }
    }

    /**
     * A default handler that returns normally still counts as processed in wrap.
     */
    protected open fun handleAdded(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} added")
    }

    protected open fun handleRemoved(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} removed")
    }

    protected open fun handleUpdated(event: Event) {
        logger.trace("Ignoring Ring event about ${event.targetType} updated")
    }
}
