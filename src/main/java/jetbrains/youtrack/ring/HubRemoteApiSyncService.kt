/*
 * Runs a job every 15 seconds that drains a queue of Hub event handlers, which any thread can add
 * through addEvent. The job runs only when the data environment is writable, still open and Hub
 * integration is enabled. Each run first tests the Hub connection and, if security setup is not
 * yet complete, initializes the integration. It then runs the event sync checker, invokes the
 * queued handlers one by one, and finally recalculates the permission cache.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentLinkedQueue

import jetbrains.charisma.main.CharismaPrincipalManagerImpl
import jetbrains.charisma.main.LocalScoped
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.config.ringConfig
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
class HubRemoteApiSyncService : LocalScheduling() {

    /**
     * Handlers run in the order they were added. The concurrent queue lets other threads keep
     * adding while the job polls it.
     */
    private val eventQueue = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * ConcurrentLinkedQueue computes its size by traversal, so this count is only approximate
     * while handlers are being added or removed.
     */
    val pendingEventsCount get() = eventQueue.size

    override fun createTrigger(): Trigger {
        return quartzFactory.newTrigger(this, SimpleScheduleBuilder.repeatSecondlyForever(15))
    }

    /**
     * The checks run in order, and the first one that fails logs and returns false. Hub settings
     * are therefore read only from an environment that is open and writable.
     */
    override fun shouldExecute(): Boolean {
        val environmentConfig = persistentDataEnvironment.environmentConfig;
        if (environmentConfig.envIsReadonly) {
            logger.info("YouTrack is in read-only state, skipping Hub event sync")
            return false
        }
        if (!persistentDataEnvironment.isOpen) {
            logger.warn("Persistent environment has been closed, skipping Hub event sync")
            return false
        }
        val hubIntegrationEnabled = DnqUtils.getTransientStore().transactional { ringSettings.enabled }
        if (!hubIntegrationEnabled) {
            logger.info("Hub integration is disabled, skipping Hub event sync")
            return false
        }
        return true
    }

    override fun execute() {
        // Tags this job's log lines with a fixed user name; the finally block removes it so later
        // work on the thread is not tagged.
        MDC.put(CharismaPrincipalManagerImpl.USERNAME_KEY, "Hub Event Sync User")
        try {
            val result = hubClientFactory.testConnection();
            if (result.isSuccessful) {
                // Runs only after a successful connection, so once Hub becomes reachable,
                // initialization happens before any events are processed.
                if (!hubSecurity.isInitComplete) {
                    logger.debug("Hub connection has been restored, initializing integration...")
                    ringConfig.initHubIntegration();
                }
                syncEvents()
            } else {
                logger.warn("Hub connection is broken: ${result.getMessage(false)}. Skipping Hub event sync.")
            }
        } catch (e: RuntimeException) {
            logger.error("Hub event sync job has failed", e)
        } finally {
            MDC.remove(CharismaPrincipalManagerImpl.USERNAME_KEY)
        }
    }

    private fun syncEvents() {
        ringApi.eventSyncChecker.run()
        var eventHandler = eventQueue.poll()
        // Runs after the first poll, so the logged count leaves out the handler already taken:
        // with 3 queued, it logs 2.
        logger.trace("Processing a total of ${eventQueue.size} pending Hub events")
        // Loops until poll returns null, so handlers added during this pass also run in it.
        while (eventHandler != null) {
            try {
                eventHandler.invoke()
            } catch (e: Exception) {
                logger.warn("Failed to process Hub event", e)
            }
            eventHandler = eventQueue.poll()
        }
        // Runs after every pass, even when the queue was empty.
        hubSecurity.calculatePermissionCache()
    }

    fun addEvent(handler: () -> Unit) {
        eventQueue.add(handler)
    }

    companion object : KLogging()
}
