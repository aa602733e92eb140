/*
 * Checks that a certificate deleted on Hub before its event is processed leaves locally added
 * trusted certificates alone. A JDK certificate is added locally and the local-only names are
 * recorded. A second certificate is created and deleted on Hub, and then another is created and
 * kept. Once the kept one is synced, the local-only names must match the snapshot.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.youtrack.ring.TestHost
import jetbrains.youtrack.ring.TestHost.hubSide
import jetbrains.youtrack.ring.TestHost.tx
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList
import org.apache.commons.codec.binary.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.security.KeyStore

class TrustedCertificateListenerTest {

    @Test
    fun `a certificate gone from Hub before its event leaves local certificates alone`() {
        val n = System.nanoTime()
        // The JDK cacerts store supplies real certificate bytes; a null password opens it without
        // an integrity check.
        val ks = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null as CharArray?)
        val data = ks.aliases().toList().take(2).map { ks.getCertificate(it).encoded }
        // Local entries are those with no Hub id, so certificates synced from Hub stay out of the
        // comparison.
        val localOnly = { tx { trustStorage.entries.toList().filter { it.hubUuid == null }.map { it.name }.toSet() } }
        tx { trustStorage.addTrustedCert(data[0].inputStream(), "local $n", null) }
        val before = localOnly()
        val client = hubSide.certificateClient
        fun create(name: String) = client.createCertificate(CertificateJSON().apply {
            this.name = name
            this.data = Base64.encodeBase64String(data[1])
            setDisabled(false)
        }, null)
        client.deleteCertificate(create("gone $n").id)
        val kept = create("kept $n")
        // The deleted certificate leaves nothing to wait for, so the test waits for the kept one
        // created after it.
        TestHost.awaitSynced { tx { trustStorage.entries.toList().any { it.hubUuid == kept.id } } }
        assertEquals(before, localOnly())
    }
}
