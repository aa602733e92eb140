/*
 * Mirrors YouTrack SSL key storage entries into Hub key stores. add creates the Hub store and
 * keeps its id as the entity's hubUuid, or, on a name conflict, links to the Hub store that
 * already has that name. update and remove then address that store by the kept hubUuid. add and
 * update both send the DTO from toStoreDto, which repackages the single key as a base64 PKCS12
 * archive.
 */
package jetbrains.youtrack.ring.export.adapter

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.accounts.KeyStoreClient
import jetbrains.jetpass.rest.dto.KeyStoreDataJSON
import jetbrains.jetpass.rest.dto.KeyStoreJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.StorageImpl
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog

import mu.KLogging

import org.apache.commons.codec.binary.Base64

class KeyStoreHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {

    private val client: KeyStoreClient
        get() {
            return hubClient.accountsClientWithLongTimeouts.storeClient
        }


    override fun add(youtrackEntity: XdStorageEntry): HubExportResult {
        try {
            val keyStoreJSON = client.createKeyStore(toStoreDto(youtrackEntity), null)
            // Keeping the id here is what lets update and remove find the Hub copy later.
            youtrackEntity.hubUuid = keyStoreJSON.id
            return SuccessExportResult(keyStoreJSON.id!!, "SSL key ${youtrackEntity.name} exported to Hub")
        } catch (e: WebApplicationException) {
            // The lookup by name runs for any Hub error, but the key is linked only on status 409
            // with at least one match, using the first match. Any other status, or a 409 with no
            // match, gives a failure result.
            val keyStores = ringApi.keyStoreDAO.getByName(youtrackEntity.name)
            if (e.response.status == 409 && keyStores.isNotEmpty()) {
                // Hub already has a key with this name, link to it
                val id = keyStores.first()!!.id
                youtrackEntity.hubUuid = id
                return SuccessExportResult(id, "SSL key ${youtrackEntity.name} linked to existing Hub key")
            }
            return FailureExportResult("SSL key  ${youtrackEntity.name}  cannot be exported to Hub", e)
        }
    }


    override fun update(youtrackEntity: XdStorageEntry) {
        try {
            client.updateKeyStore(youtrackEntity.hubUuidNotNull, toStoreDto(youtrackEntity))
        } catch (e: WebApplicationException) {
            // The error is logged and not rethrown, so a failed update leaves the Hub copy
            // unchanged and the caller carries on.
            val msg = e.response.readEntity(String::class.java)
            logger.warn(msg, e)
            persistentLog.warn("Unable to update keystore in Hub: ${e.message}")
        }
    }


    override fun remove(youtrackEntity: XdStorageEntry) {
        // The entity must already be exported or linked, and client errors reach the caller.
        client.deleteKeyStore(youtrackEntity.hubUuidNotNull)
    }


    /**
     * Create Jetpass Dto presentation of storage entry
     */
    private fun toStoreDto(keyEntry: XdStorageEntry): KeyStoreJSON {
        val result = KeyStoreJSON()
        try {
            result.name = keyEntry.name
            val storeData = KeyStoreDataJSON()
            // A fresh in-memory PKCS12 store that holds only this entry; load(null) initializes
            // it, and setEntry fails on an uninitialized store.
            val keystore = java.security.KeyStore.getInstance("PKCS12")
            keystore.load(null)

            val passwordProtection = java.security.KeyStore.PasswordProtection(StorageImpl.DEFAULT_PASSWORD_CHARS)
            // Copies the entry stored under keystoreAlias and saves it under the entry's name,
            // with the default password unlocking the source and protecting the copy.
            keystore.setEntry(keyEntry.name , keyEntry.storage.store.getEntry(keyEntry.keystoreAlias , passwordProtection) , passwordProtection)

            logger.info("Keystore created for key entry ${keyEntry.name}")
            val baos = ByteArrayOutputStream()
            keystore.store(baos , StorageImpl.DEFAULT_PASSWORD_CHARS)
            baos.close()

            val keystoreBase64Data = String(Base64.encodeBase64(baos.toByteArray())).replace("\n", "")
            storeData.bytes = keystoreBase64Data
            storeData.password = "123456"
            result.data = storeData
            return result

        } catch (e: GeneralSecurityException) {
            // Checked errors become unchecked, so in add they pass the WebApplicationException
            // handler and reach the caller.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }


    companion object : KLogging()

}
