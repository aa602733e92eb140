/*
 * Checks that the service records YouTrack keeps in Hub, for itself, for the mobile app and for
 * the Slack integration, are created and kept up to date there. serviceId reads this service's Hub
 * id from the ring settings. service fetches a record from Hub. mobile finds the mobile record by
 * its key query. Updates run on the local service objects inside tx, and the Hub record is then
 * read back.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.httpRequest
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.rest.redirectUriRegistry
import jetbrains.youtrack.ring.sync.slackIntegrationService
import jetbrains.youtrack.ring.sync.youtrackMobileService
import jetbrains.youtrack.ring.sync.youtrackService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ServiceRecordsTest {
    /**
     * A getter, so each use reads the settings again.
     */
    private val serviceId get() = tx { ringSettings.serviceId!! }

    private fun service(id: String) = hubSide.serviceClient.getService(id, null)!!

    /**
     * Gives null when no record, or more than one, matches the key.
     */
    private fun mobile() = hubSide.serviceClient.getServicePage(Filter().apply { query("key: YOUTRACK_MOBILE_SERVICE_KEY") }, null).services.singleOrNull()

    @Test
    fun `own, mobile and Slack service records are kept in Hub`() {
        TestHost.host
        // the base URL is registered with the service at start
        assertTrue("http://127.0.0.1:8080" in service(serviceId).baseUrls)
        // Leaves only one external redirect URI in Hub.
        hubSide.serviceClient.updateService(serviceId, ServiceJSON().apply { redirectUris = listOf("https://elsewhere/cb") })
        tx { youtrackService.update() }
        with(service(serviceId)) {
            // The update puts back the two relative URIs, listed first, and keeps the one added in
            // Hub.
            assertEquals(listOf("./admin/hub", "./oauth", "https://elsewhere/cb"), redirectUris.toList())
            assertEquals("YouTrack", applicationName)
        }

        val mobileId = tx { youtrackMobileService.uuid }
        tx { youtrackMobileService.update() }
        val mobile = mobile()!!
        // The record found by key has the id the local mobile service holds.
        assertEquals(mobileId, mobile.id)
        assertEquals("YouTrack Mobile", mobile.applicationName)
        assertFalse(mobile.isTrusted)

        tx { slackIntegrationService.update() }
        val (slackId, key) = tx { ringSettings.konnectorServiceId!! to ringSettings.konnectorKey }
        // The id is not the marker for a disabled integration, so a Slack record exists.
        assertNotEquals("service-is-disabled", slackId)
        with(service(slackId)) {
            assertEquals(key, this.key)
            assertEquals("YouTrack Slack Integration", applicationName)
        }
    }

    @Test
    fun `a mobile record removed in Hub is registered again, and any removal updates mobile and Slack records`() {
        TestHost.host
        val telemetry = ServiceLocator.getBean("ringTelemetry") as RingTelemetry
        // Failed event count before the deletions, compared at the end.
        val failed = telemetry.failedEventsCount
        val removed = tx { youtrackMobileService.uuid }
        hubSide.call("DELETE", "services/$removed", null, null)
        // Waits until a record with the mobile key appears again after the deletion.
        TestHost.awaitSynced { mobile()?.applicationName == "YouTrack Mobile" }
        with(mobile()!!) {
            // It is a new record, not the deleted one.
            assertNotEquals(removed, id)
            assertEquals(listOf(RingService.VERSION, RingService.VENDOR), listOf(version, vendor))
        }

        val records = listOf(mobile()!!.id, tx { ringSettings.konnectorServiceId!! })
        // Renames both records, then creates and deletes an unrelated service. That removal alone
        // should update both records and undo the names.
        records.forEach { hubSide.serviceClient.updateService(it, ServiceJSON().apply { name = "Renamed" }) }
        val other = hubSide.serviceClient.createService(ServiceJSON().apply { name = "Other ${System.nanoTime()}" }, null)
        hubSide.call("DELETE", "services/${other.id}", null, null)
        TestHost.awaitSynced { records.none { service(it).name == "Renamed" } }
        // No event failed while handling the removals.
        assertEquals(failed, telemetry.failedEventsCount)
    }

    @Test
    fun `a request's base URL joins those Hub has`() {
        TestHost.host
        val host = "h${System.nanoTime()}.example"
        // added in Hub meanwhile (e.g. by another node): kept although not synced yet
        hubSide.serviceClient.updateService(serviceId, ServiceJSON().apply { baseUrls = service(serviceId).baseUrls + "http://$host" })
        redirectUriRegistry.ensureRedirectUriExists(httpRequest("https", host, 8443, "/yt"))
        redirectUriRegistry.ensureRedirectUriExists(httpRequest("https", host, 443, ""))
        assertTrue(service(serviceId).baseUrls.containsAll(listOf("http://$host", "https://$host:8443/yt", "https://$host", "http://127.0.0.1:8080")))
    }
}
