/*
 * Checks that when this side deletes a Hub service, the resulting Hub event is counted as ignored
 * rather than handled. The test creates the service on Hub, syncs, reads the ignored-event
 * counter, deletes the service through the local Hub client and waits for the counter to grow.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.ignoredHubEventsCounter
import jetbrains.youtrack.ring.sync.slackIntegrationService
import jetbrains.youtrack.ring.sync.youtrackMobileService
import org.junit.jupiter.api.Test

class ServiceRemovedEventTest {

    @Test
    fun `a service removed by this service itself is ignored through the event queue`() {
        // The nanosecond stamp keeps the service name and key distinct between runs against one
        // Hub.
        val n = System.nanoTime()
        val service = hubSide.serviceClient.createService(ServiceJSON().apply { name = "Service $n"; key = "key-$n" }, null)
        // the dependent services exist already, so their updates add no events of their own
        tx { youtrackMobileService.update(); slackIntegrationService.update() }
        TestHost.syncHub()
        // Baseline taken after the sync, so only events from the delete below can raise the
        // counter past it.
        val ignored = ignoredHubEventsCounter.get()
        hubClient.accountsClient.serviceClient.deleteService(service.id)
        TestHost.awaitSynced { ignoredHubEventsCounter.get() > ignored }
    }
}
