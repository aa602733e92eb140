/*
 * Keeps the local trust storage in step with certificates managed in Hub. Add and update events
 * both refetch the certificate's id, data, name and disabled flag. An enabled certificate is
 * Base64-decoded and stored, reusing the entry whose hubUuid matches. A missing or not-enabled
 * certificate removes the local entry. A removal event deletes the matching entry directly.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.api.event.Event
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList
import mu.KLogging
import org.apache.commons.codec.binary.Base64
import java.io.ByteArrayInputStream

class TrustedCertificateHubEventListener : FilteringHubEventListener<Certificate>(false) {

    override fun handleAdded(event: Event) = addOrUpdateEntry(event)
    override fun handleUpdated(event: Event) = addOrUpdateEntry(event)

    override fun handleRemoved(event: Event) {
        getEntry(event.targetId)?.delete()
    }

    private fun addOrUpdateEntry(event: Event) {
        val cert = client.getCertificate(event.targetId, PARTIAL)
        // Only certificates explicitly enabled in Hub are kept in the local trust storage
        if (cert == null || cert.isDisabled != false) {
            deleteEntry(event.targetId)
            return
        }
        // The matching entry, or null for a certificate not yet stored, goes to addTrustedCert;
        // name and hubUuid are set afterwards so that later lookups by hubUuid find this entry.
        val entry = trustStorage.addTrustedCert(ByteArrayInputStream(Base64.decodeBase64(cert.data)), cert.name!!, getEntry(event.targetId))
        entry.name = cert.name!!
        entry.hubUuid = cert.id
    }

    /**
     * The lookup is a linear scan returning the first entry with an equal hubUuid, and a null id
     * matches entries whose hubUuid is null.
     */
    private fun getEntry(hubUuid: String?): XdStorageEntry? = trustStorage.entries.toList().firstOrNull { it.hubUuid == hubUuid }

    private fun deleteEntry(hubUuid: String?) {
        getEntry(hubUuid)?.let {
            logger.info("Certificate ${it.name} is disabled or deleted in Hub, removing local instance")
            it.delete()
        }
    }

    companion object : KLogging() {
        /**
         * DISABLED must stay in this partial because addOrUpdateEntry decides on that flag, and
         * DATA and NAME are needed to build the entry.
         */
        val PARTIAL = FieldPartial(
                Partial.Certificate.ID,
                Partial.Certificate.DATA,
                Partial.Certificate.NAME,
                Partial.Certificate.DISABLED
        )
    }

    /**
     * The client is taken from hubClient on every access rather than held by the listener.
     */
    private val client: CertificateClient
        get() = hubClient.accountsClient.certificateClient

}
