/*
 * Tests the service discovery bean, which looks up Hub services by application name. The Slack
 * integration service must come back with the secret stored in local ringSettings, not the one Hub
 * reports. An unknown name gives null. While the Hub API status is FAILED_TO_START, allByType
 * throws IllegalStateException and firstByType returns null.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.RemoteApiStatus
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.slackIntegrationService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ServiceDiscoveryTest {
    private val discovery get() = ServiceLocator.getBean("ringServiceDiscovery") as ServiceDiscoveryImpl

    @Test
    fun `services by application name, the Slack service with the local secret`() {
        TestHost.host
        // Called first so that konnectorServiceId and konnectorSecret are set when they are read
        // below.
        tx { slackIntegrationService.update() }
        val (slackId, localSecret) = tx { ringSettings.konnectorServiceId!! to ringSettings.konnectorSecret!! }
        // Gives Hub's copy a different secret, so the test can tell which value discovery returns.
        // The update() call in finally runs the same step as at the start.
        hubSide.serviceClient.updateService(slackId, ServiceJSON().apply { secret = "as Hub shows it" })
        try {
            TestHost.awaitSynced { ringApi.serviceDAO.get(slackId)?.secret == "as Hub shows it" }
            // Looked up by the application name, then compared by id with the local service id.
            val slack = discovery.firstByType("YouTrack Slack Integration")!!
            assertEquals(slackId, slack.id)
            assertEquals(localSecret, slack.secret)
        } finally {
            tx { slackIntegrationService.update() }
        }
        // Only this instance's own service id is expected under this application name.
        assertEquals(listOf(tx { ringSettings.serviceId }), discovery.allByType("youtrack").map { it.id })
        assertNull(discovery.firstByType("No Such Application"))

        // The status is set back in finally, so later tests see a running Hub API.
        hubApiStatus.set(RemoteApiStatus.FAILED_TO_START)
        try {
            assertThrows<IllegalStateException> { discovery.allByType("YouTrack") }
            assertNull(discovery.firstByType("YouTrack"))
        } finally {
            hubApiStatus.set(RemoteApiStatus.UP_AND_RUNNING)
        }
    }
}
