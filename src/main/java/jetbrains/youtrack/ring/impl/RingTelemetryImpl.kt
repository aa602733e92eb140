/*
 * Exposes Hub integration telemetry as read-only properties, each worked out on every read rather
 * than cached. The four event counts read shared AtomicInteger beans looked up by name in the
 * ServiceLocator, so other code increments those counters and this class only takes a snapshot of
 * them. The other values come from the sync service's pending count, the Hub API status, the
 * security layer and the client factory's last connection test, each asked for plain text with
 * false.
 */
package jetbrains.youtrack.ring.impl

import java.util.concurrent.atomic.AtomicInteger

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.remoteApiSyncService

import org.springframework.stereotype.Component

@Component("ringTelemetry")
class RingTelemetryImpl : RingTelemetry {
    /**
     * Each read looks the bean up again, and the cast throws ClassCastException if the bean is not
     * an AtomicInteger.
     */
    override val receivedEventsCount: Int
        get() = (ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger).get()

    override val failedEventsCount: Int
        get() = (ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger).get()

    override val ignoredEventsCount: Int
        get() = (ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger).get()

    override val processedEventsCount: Int
        get() = (ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger).get()

    override val pendingRingEventsCount: Int
        get() = remoteApiSyncService.pendingEventsCount

    override val eventSyncStatus: String
        get() = hubApiStatus.get().getMessage(false)

    override val currentPermissionCacheImplementation: String
        get() = security.getImplementationName(false)

    override val hubIntegrationStatus: String
        get() = hubClientFactory.lastConnectionTestResult.getMessage(false)
}
