/*
 * Exports trusted certificates to Hub as a CertificateJSON that carries the name, the public key
 * algorithm and the Base64-encoded certificate bytes. add creates the Hub certificate and records
 * its id in hubUuid. On a 409 conflict it falls back to an existing certificate of the same name,
 * fetched through ringApi, and links to that one. update and remove act on the stored id, and
 * update logs Hub's error text instead of throwing.
 */
package jetbrains.youtrack.ring.export.adapter

import java.security.cert.CertificateEncodingException

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.accounts.CertificateClient
import jetbrains.jetpass.rest.dto.CertificateJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.publicKeyAlgorithm
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.hubUuid

import org.apache.commons.codec.binary.Base64

import mu.KLogging

class TrustedCertificateHubSyncAdapter : XdEntityHubSyncAdapter<XdStorageEntry>() {
    private val client: CertificateClient
        get() = hubClient.accountsClient.certificateClient

    override fun add(youtrackEntity: XdStorageEntry): HubExportResult {
        return try {
            val created = client.createCertificate(toCertificateDto(youtrackEntity), null)
            youtrackEntity.hubUuid = created.id
            SuccessExportResult(created.id!!, "Trusted certificate ${youtrackEntity.name} exported to Hub")
        } catch (e: WebApplicationException) {
            // The name lookup runs for every WebApplicationException, but its result is used only
            // when the status is 409.
            val certificates = ringApi.certificateDAO.getByName(youtrackEntity.name)
            if (e.response.status == 409 && certificates.isNotEmpty()) {
                // If several certificates share the name, the first one is linked.
                val id: String = certificates.first()!!.id
                youtrackEntity.hubUuid = id
                SuccessExportResult(id, "Trusted certificate ${youtrackEntity.name} linked with Hub")
            } else {
                // Only WebApplicationException is caught here, so other exceptions, such as the
                // RuntimeException thrown by toCertificateDto, leave add.
                FailureExportResult("Trusted certificate ${youtrackEntity.name} cannot be exported", e)
            }
        }
    }

    override fun update(youtrackEntity: XdStorageEntry) {
        try {
            client.updateCertificate(youtrackEntity.hubUuidNotNull, toCertificateDto(youtrackEntity))
        } catch (e: WebApplicationException) {
            // The response body holds Hub's message and goes to the logger, while the persistent
            // log records only the exception message.
            val hubMessage = e.response.readEntity(String::class.java)
            logger.warn(hubMessage, e)
            persistentLog.warn("Unable to update truststore in Hub: ${e.message}")
        }
    }

    override fun remove(youtrackEntity: XdStorageEntry) {
        client.deleteCertificate(youtrackEntity.hubUuidNotNull)
    }

    private fun toCertificateDto(entry: XdStorageEntry) = CertificateJSON().also { json ->
        json.name = entry.name
        json.algorithm = entry.certificate.publicKeyAlgorithm
        try {
            // The certificate's encoded bytes become Base64 text. An encoding failure is logged
            // and then rethrown as an unchecked exception.
            json.data = String(Base64.encodeBase64(entry.certificate.encoded))
        } catch (ex: CertificateEncodingException) {
            logger.warn("Unable to serialize certificate for export", ex)
            throw RuntimeException(ex)
        }
    }

    companion object : KLogging()
}
