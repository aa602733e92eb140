package jetbrains.youtrack.ring.client

import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.standin.HubStandInServer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.ring.RecordingServer
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.captureLog
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.client.ConnectionTestResult.Companion.CANT_CONNECT
import jetbrains.youtrack.ring.client.ConnectionTestResult.Companion.EMPTY_URL
import jetbrains.youtrack.ring.client.ConnectionTestResult.Companion.OK
import jetbrains.youtrack.ring.client.ConnectionTestResult.Companion.SERVICE_NOT_REGISTERED
import jetbrains.youtrack.ring.client.ConnectionTestResult.Companion.SERVICE_WRONG_SECRET
import jetbrains.youtrack.ring.persistence.ringSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID
import java.util.concurrent.CountDownLatch
import javax.ws.rs.ClientErrorException
import kotlin.concurrent.thread

class HubClientsTest {
    /**
     * Looked up from the Spring ServiceLocator by bean name on each access.
     */
    private val provider get() = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider

    @Test
    fun `connection test stops at the first failing stage`() {
        TestHost.host
        val hub = HubStandInServer(0).start()
        val id = UUID.randomUUID().toString()
        // other settings only in this transaction: the shared host never sees them
        tx {
            try {
                ringSettings.url = hub.url
                ringSettings.serviceId = id
                ringSettings.secret = "s3cret"
                val clients = HubClients()
                assertSame(SERVICE_NOT_REGISTERED, clients.testConnection())
                clients.anonymousAccountsClient.serviceClient.createService(ServiceJSON().apply { this.id = id; secret = "s3cret" }, null)
                assertSame(OK, clients.testConnection())
                ringSettings.secret = "wrong"
                // From here on a fresh HubClients is built after each settings change.
                assertSame(SERVICE_WRONG_SECRET, HubClients().testConnection())
                ringSettings.url = ""
                assertSame(EMPTY_URL, HubClients().testConnection())
                ringSettings.url = hub.url
                hub.stop()
                assertSame(CANT_CONNECT, HubClients().testConnection())
                // The instance that earlier got OK also reports CANT_CONNECT once Hub is down, so
                // its result follows the current state.
                assertSame(CANT_CONNECT, clients.testConnection())
            } finally {
                // The stop below covers an assertion failing before the stop above.
                revert()
                hub.stop()
            }
        }
    }

    @Test
    fun `integration is broken while the last connection test fails`() {
        TestHost.host
        assertTrue(ringConfig.isEnabled)
        assertFalse(tx { ringConfig.isBroken })
        assertFalse(ringConfig.hasEmbeddedHub())
        try {
            tx {
                ringSettings.url = ""
                // The test runs with an empty URL and the settings are reverted at once, yet
                // EMPTY_URL stays as the last recorded result.
                try { hubClientFactory.testConnection() } finally { revert() }
            }
            assertSame(EMPTY_URL, hubClientFactory.lastConnectionTestResult)
            assertFalse(ringConfig.isEnabled)
            assertTrue(tx { ringConfig.isBroken })
        } finally {
            // A connection test with the restored settings clears the broken state for the tests
            // that follow on the shared host.
            hubClientFactory.testConnection()
        }
        assertTrue(ringConfig.isEnabled)
    }

    @Test
    fun `filters set the user agent, audit changes, log by status and warn about slow calls`() {
        TestHost.host
        RecordingServer().use { server ->
            provider.clientBuilder.build(server.url).accountsClient.checkServiceCredentials()
            // The user-agent filter puts the application version after the Hub client library
            // name.
            assertEquals("Hub Client Library (YouTrack ${centralManager.appicationVersion})", server.requests.single().userAgent)
        }
        val hub = HubStandInServer(0).start()
        val api = "${hub.url}/api/rest"
        val log = try {
            val client = provider.clientBuilder.build(hub.url).accountsClient
            val role = RoleJSON().apply { name = "role ${System.nanoTime()}" }
            captureLog {
                client.roleClient.createRole(role, null)
                assertNull(client.roleClient.getRole("unknown", null))
                assertThrows<ClientErrorException> { client.roleClient.createRole(role, null) }
                // Hub busy for 3 s: the stand-in answers one request at a time
                val busy = CountDownLatch(1)
                val holder = thread { synchronized(hub.store) { busy.countDown(); Thread.sleep(3100) } }
                busy.await()
                client.checkServiceCredentials()
                holder.join()
            }
        } finally {
            hub.stop()
        }.filter { api in it }.map { it.substringAfter("] ") }
        assertEquals(listOf("INFO jetbrains.youtrack.ring.audit - POST $api/roles"), log.filter { "audit" in it })
        assertEquals(listOf(
            "INFO jetbrains.youtrack.ring.client.LoggingRequestsFilter - GET $api/roles/unknown 404 Not Found",
            "WARN jetbrains.youtrack.ring.client.LoggingRequestsFilter - POST $api/roles 409 Conflict"
        ), log.filter { "LoggingRequestsFilter" in it })
        assertTrue(log.single { "SlowRequestMonitoringFilter" in it }.startsWith(
            "WARN jetbrains.youtrack.ring.client.SlowRequestMonitoringFilter - Request to Hub ($api/credentials/check) took 3"))
    }
}
