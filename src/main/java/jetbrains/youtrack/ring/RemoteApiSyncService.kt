/*
 * Runs a Quartz job every few seconds that drains a queue of deferred Hub event handlers. Other
 * code enqueues handlers through addEvent, and each run executes them in FIFO order on the
 * scheduler thread. A run is skipped when the persistent environment is closed, Hub integration is
 * disabled or the connection test fails. A successful test also re-initializes Hub integration if
 * it is not yet initialized.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentLinkedQueue
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.cache.customFieldsPermissionsCache
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.scheduling.LocalScheduling
import mu.KLogging
import org.quartz.SimpleScheduleBuilder
import org.quartz.Trigger
import org.slf4j.MDC
import org.springframework.stereotype.Component

@Component
@LocalScoped
class RemoteApiSyncService : LocalScheduling() {
    companion object : KLogging()

    /**
     * Lock-free queue, so addEvent may be called from any thread while a sync run drains it.
     */
    private val eventQueue = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * ConcurrentLinkedQueue.size walks the queue and is only approximate while other threads add
     * or poll.
     */
    val pendingEventsCount get() = eventQueue.size

    override fun createTrigger(): Trigger {
        // The interval is in seconds and defaults to 3; for example, a value of "10" gives a run
        // every 10 seconds, and a non-numeric value makes parseInt throw.
        val syncInterval = Integer.parseInt(System.getProperty("jetbrains.youtrack.hub.syncInterval", "3"))
        return quartzFactory.newTrigger(
            this,
            SimpleScheduleBuilder.repeatSecondlyForever(syncInterval)
        )
    }

    override fun shouldExecute(): Boolean = when {
        !persistentDataEnvironment.isOpen -> {
            logger.warn("Persistent environment has been closed, skipping Hub event sync")
            false
        }
        // The environment check comes first, so this transactional settings read is never reached
        // once the environment reports closed.
        !transactional { ringSettings.enabled } -> {
            logger.info("Hub integration is disabled, skipping Hub event sync")
            false
        }
        else -> true
    }

    override fun execute() {
        MDC.put("username", "Hub Event Sync User")
        // Only RuntimeException is caught here, while failures of single handlers are handled
        // inside syncEvents; the finally block clears the MDC username in every case.
        try {
            val result = hubClientFactory.testConnection()
            when {
                result.isSuccessful -> {
                    // Initialization is attempted only after a successful connection test, so it
                    // runs again on the first good run after an outage.
                    if (!hubSecurity.initComplete) {
                        logger.info("Hub connection has been restored, initializing integration...")
                        ringConfig.initHubIntegration()
                    }
                    logger.trace { "Starting Hub event sync @ ${Thread.currentThread().name}" }
                    syncEvents()
                }
                else -> logger.warn("Hub connection is broken: ${result.getMessage(false)}. Skipping Hub event sync.")
            }
        } catch (e: RuntimeException) {
            logger.error("Hub event sync job has failed", e)
        } finally {
            MDC.remove("username")
        }
    }

    private fun syncEvents() {
        // The event sync checker runs before any queued handler.
        ringApi.eventSyncChecker.run()

        var eventHandler = eventQueue.poll()
        logger.trace("Processing a total of ${eventQueue.size} pending Hub events")

        // Draining goes on until poll returns null, so handlers added during this loop also run in
        // the same pass.
        while (eventHandler != null) {
            try {
                eventHandler()
            } catch (e: Exception) {
                // A failing handler is logged and dropped, not put back in the queue.
                logger.warn("Failed to process Hub event", e)
            }

            eventHandler = eventQueue.poll()
        }

        // The cache is recalculated after every drain, including when the queue was empty.
        customFieldsPermissionsCache.recalculate()
    }

    fun addEvent(handler: () -> Unit) {
        eventQueue += handler
    }
}
