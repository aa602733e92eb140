/*
 * Points the bundle configurator URL and token system properties at a local RecordingServer, then
 * posts one setting through the bundle REST client. It checks the single request the server saw:
 * the token travels as the bundleBackendToken query parameter. The body is JSON with the
 * property's name and value plus the skipValidation flag.
 */
package jetbrains.youtrack.ring.listeners

import com.google.gson.Gson
import jetbrains.youtrack.ring.RecordingServer
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings.Companion.BUNDLE_CONFIGURATOR_INTERNAL_URL
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings.Companion.BUNDLE_CONFIGURATOR_TOKEN
import org.apache.http.util.EntityUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BundleRestClientTest {
    @Test
    fun `a setting is posted to the configurator with the bundle token`() {
        TestHost.host
        RecordingServer(body = "saved").use { configurator ->
            val keys = listOf(BUNDLE_CONFIGURATOR_INTERNAL_URL, BUNDLE_CONFIGURATOR_TOKEN)
            // Previous values are kept so finally can restore them, clearing any property that was
            // unset before.
            val old = keys.map { System.getProperty(it) }
            System.setProperty(BUNDLE_CONFIGURATOR_INTERNAL_URL, "${configurator.url}/configurator")
            System.setProperty(BUNDLE_CONFIGURATOR_TOKEN, "t0ken")
            try {
                val response = getBundleRestClient().post("hub.base-url", "http://hub.example/", true)
                assertEquals("saved", EntityUtils.toString(response.entity))
            } finally {
                keys.zip(old).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            }
            val request = configurator.requests.single()
            // The client appends api/settings to the configured path /configurator and adds the
            // token as a query parameter.
            assertEquals("POST /configurator/api/settings?bundleBackendToken=t0ken", "${request.method} ${request.uri}")
            // Parsed with Gson into maps, so the check ignores key order and formatting of the
            // JSON body.
            assertEquals(mapOf("property" to mapOf("name" to "hub.base-url", "value" to "http://hub.example/"), "skipValidation" to true),
                Gson().fromJson(request.body, Map::class.java))
        }
    }
}
