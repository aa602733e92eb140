/*
 * Mirrors hub key stores into the local key storage. On add or update it fetches the key store's
 * data, password, name and id from the hub and imports the decoded bytes together with any entry
 * already linked to that hub id. It then labels the first imported entry. On removal it deletes
 * the linked entry. Passing false to the base skips events authored by this service.
 */
package jetbrains.youtrack.ring.listeners.hub

import java.io.ByteArrayInputStream
import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.KeyStoreClient
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import mu.KLogging
import org.apache.commons.codec.binary.Base64

class KeyStoreHubEventListener : FilteringHubEventListener<KeyStore>(false) {

    companion object : KLogging() {
        /**
         * Requests only the fields read in addOrUpdateEntry.
         */
        val PARTIAL = FieldPartial(Partial.KeyStore.DATA(Partial.KeyStoreData.BYTES, Partial.KeyStoreData.PASSWORD), Partial.KeyStore.NAME, Partial.KeyStore.ID)
    }

    override fun handleAdded(event: Event) {
        addOrUpdateEntry(event)
    }

    override fun handleUpdated(event: Event) {
        addOrUpdateEntry(event)
    }

    override fun handleRemoved(event: Event) {
        getEntry(event)?.delete()
    }

    private fun addOrUpdateEntry(event: Event) {
        // The !! chains throw if the hub returns no key store, data, bytes or password; wrap
        // catches that and counts a failure.
        val json = client().getKeyStore(event.targetId, PARTIAL)!!
        val keyStoreBytes = Base64.decodeBase64(json.data!!.bytes!!.replace("\n", ""))
        val importedEntries = keyStorage.toXd<XdKeyStorage>()
                .importKeyStore(ByteArrayInputStream(keyStoreBytes), json.data!!.password!!, getEntry(event))
        // A count other than one is only logged. With zero entries first() then throws; with
        // several, only the first gets the name and hub id.
        if (importedEntries.size != 1) {
            logger.error("Hub keystore ${event.targetId} contains ${importedEntries.size} keys, 1 expected")
        }
        importedEntries.first().let {
            it.name = json.name!!
            it.hubUuid = json.id
        }
    }

    /**
     * Scans all storage entries and returns the first whose hubUuid equals the event's target id,
     * or null.
     */
    private fun getEntry(event: Event): XdStorageEntry? = keyStorage.toXd<XdKeyStorage>().entries.toList().find { it.hubUuid == event.targetId }

    private fun client(): KeyStoreClient = hubClient.accountsClientWithLongTimeouts.storeClient
}
