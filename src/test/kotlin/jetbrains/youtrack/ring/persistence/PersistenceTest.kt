/*
 * Tests the Hub settings entity and the persistent log. The first test sets and clears JVM system
 * properties, calls updateFromConfigurationProperties and checks three things: the URL is trimmed,
 * the default id and secret fill only empty values, and explicit properties override stored ones.
 * Stored fields and the original properties are restored afterwards. The second test logs at each
 * level through persistentLog and checks severity, error flag and quick fix on the settings
 * profile. It also checks that a failing quick fix leaves its message unchanged.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.persistence.XdRingSettings.Companion.RING_DEFAULT_SERVICE_ID
import jetbrains.youtrack.ring.persistence.XdRingSettings.Companion.RING_DEFAULT_SERVICE_SECRET
import jetbrains.youtrack.ring.persistence.XdRingSettings.Companion.RING_SERVICE_ID
import jetbrains.youtrack.ring.persistence.XdRingSettings.Companion.RING_SERVICE_SECRET
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import java.util.UUID

class PersistenceTest {
    private val url = "jetbrains.youtrack.ring.url"

    @Test
    fun `configuration parameters - defaults fill only empty values, explicit ones win, URL trimmed`() {
        val keys = listOf(url, RING_SERVICE_ID, RING_SERVICE_SECRET, RING_DEFAULT_SERVICE_ID, RING_DEFAULT_SERVICE_SECRET)
        // Original values, null where unset, so that finally can restore or clear each one.
        val saved = keys.associateWith { System.getProperty(it) }
        tx {
            val s = ringSettings
            // The settings entity is shared, so its stored fields are saved here and put back in
            // finally.
            val old = Triple(s.url, s.serviceId, s.secret)
            try {
                System.setProperty(url, " http://hub.test/ ")
                System.clearProperty(RING_SERVICE_ID)
                System.clearProperty(RING_SERVICE_SECRET)
                System.setProperty(RING_DEFAULT_SERVICE_ID, "default-id")
                System.setProperty(RING_DEFAULT_SERVICE_SECRET, "default-secret")
                // An empty serviceId and a stored secret: the default should fill only the first.
                s.serviceId = null
                s.secret = "stored-secret"
                s.updateFromConfigurationProperties()
                assertEquals(listOf("http://hub.test", "default-id", "stored-secret"), listOf(s.url, s.serviceId, s.secret))

                // Explicit properties replace stored values, including the secret that the
                // defaults left alone.
                System.setProperty(RING_SERVICE_ID, "explicit-id")
                System.setProperty(RING_SERVICE_SECRET, "explicit-secret")
                s.updateFromConfigurationProperties()
                assertEquals(listOf("explicit-id", "explicit-secret"), listOf(s.serviceId, s.secret))
            } finally {
                s.url = old.first; s.serviceId = old.second; s.secret = old.third
                // A property that was unset before is cleared, since System.setProperty rejects a
                // null value.
                saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            }
        }
    }

    @Test
    fun `persistent log stores messages with severity and quick fix on the settings profile`() {
        // Evaluated only for its side effects, before the log is used.
        TestHost.host
        val n = System.nanoTime()
        // A fix for an unknown resource with an id made up from n; the test expects applying it to
        // fail.
        val fix = tx { XdUnknownResourceQuickFix.new("missing-$n", null) }
        persistentLog.info("info $n")
        persistentLog.warn("warn $n", RuntimeException("cause"))
        persistentLog.error("error $n")
        persistentLog.error("fixable $n", fix)
        tx {
            // the singleton made its profile log and a konnector key once
            assertEquals(ringSettings.konnectorKey, UUID.fromString(XdRingSettings.get().konnectorKey).toString())
            // This run's messages in logging order; the lists below depend on that order.
            val mine = ringSettings.profile.messages.toList().filter { it.message.endsWith(" $n") }
            assertEquals(listOf("info" to XdMessageSeverity.INFO, "warn" to XdMessageSeverity.WARNING,
                    "error" to XdMessageSeverity.ERROR, "fixable" to XdMessageSeverity.ERROR),
                    mine.map { it.message.substringBefore(' ') to it.severity })
            // isError is true for warnings as well as errors; only the info message is false.
            assertEquals(listOf(false, true, true, true), mine.map { it.isError })
            // Only the message logged with a fix carries one.
            assertEquals(listOf(null, null, null, fix), mine.map { it.quickfix })

            // a quick fix that fails leaves the message as it is, ready to retry
            mine.last().applyQuickFix()
            assertEquals(XdMessageSeverity.ERROR, mine.last().severity)
            assertNotNull(mine.last().quickfix)
        }
    }
}
