/*
 * Registers and maintains the Slack integration connector as a trusted Hub service, keeping its id
 * and secret in ringSettings. update looks the service up by key and registers it when nothing is
 * found. Registering makes a random secret, creates the service, stores the returned id and then
 * sends vendor data. If updating an existing record throws a web exception, that record is deleted
 * and registered again. Each identity property falls back to the literal service-is-disabled when
 * its setting is null.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging
import org.springframework.stereotype.Component
import java.util.UUID
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.UriBuilder

@LocalScoped
@Component
class SlackIntegrationService : RingService {

    /**
     * This is read from configuration once per instance and is used both as the home URL and as
     * the base of the OAuth redirect URI.
     */
    private val url: String = ConfigurationParameter.getParameter("jetbrains.youtrack.konnector.url", "https://integration-connector.example")

    override val key: String
        get() = ringSettings.konnectorKey ?: "service-is-disabled"

    override val uuid: String
        get() = ringSettings.konnectorServiceId ?: "service-is-disabled"

    override val secret: String
        get() = ringSettings.konnectorSecret ?: "service-is-disabled"

    override fun isRegistered(): Boolean {
        return getService() != null
    }

    override fun register() {
        // The secret must be stored before createService, because toDto reads it from settings.
        // The returned id is stored before updateVendorData so that uuid yields the new id.
        ringSettings.konnectorSecret = UUID.randomUUID().toString()
        ringSettings.konnectorServiceId = client.createService(this.toDto(), null).getId()
        // Vendor data is sent through a client that signs in with the service's own id and secret.
        updateVendorData(uuid, secret)
    }

    override fun update() {
        val service: Service? = getService()
        if (service == null) {
            register()
        } else {
            try {
                client.updateService(uuid, this.toDto())
                updateVendorData(uuid, secret)
            } catch (e: WebApplicationException) {
                // The response body is read only so that it can be logged.
                val response: String = e.getResponse().readEntity(String::class.java)
                logger.warn("Slack Integration service id/secret mismatch. The service will be recreated.")
                logger.warn(response, e)

                // This deletes by the id that Hub found for the key, which may differ from the
                // stored uuid; register then issues a new secret and id.
                client.deleteService(service.getId())
                register()
            }
        }
    }

    private fun toDto(): ServiceJSON {
        val service: ServiceJSON = ServiceJSON()
        // Before the first registration this id is null, so Hub assigns one on create.
        service.setId(ringSettings.konnectorServiceId)
        service.setKey(key)
        service.setSecret(secret)
        service.setTrusted(true)
        service.setHomeUrl(url)
        service.setName(centralManager.getApplicationName() + " Slack Integration")
        service.setIconUrl(youTrackIconDataUri)
        // UriBuilder appends path segments, so a base of .../konnector gives the redirect
        // .../konnector/ring/oauth.
        service.setRedirectUris(listOf(UriBuilder.fromPath(url).path("ring").path("oauth").build().toString()))
        return service
    }

    private fun updateVendorData(serviceId: String, serviceSecret: String) {
        val client: BaseAccountsClient = hubClient.accountsClient.getHubClient().getAccountsClient(serviceId, serviceSecret)

        val service: ServiceJSON = ServiceJSON()
        service.setApplicationName("YouTrack Slack Integration")
        service.setVersion(RingService.VERSION)
        service.setVendor(RingService.VENDOR)
        service.setReleaseDate(RingService.RELEASE_DATE)
        client.getServiceClient().updateService(serviceId, service)
    }

    private fun getService(): Service? {
        val filter: Filter = Filter()
        // Only the first match of the key query is used. A null result means no service has this
        // key, and with no stored key the query searches for the literal fallback string.
        filter.query("key: " + key)
        return client.getServicePage(filter, null).getServices().firstOrNull()
    }

    companion object : KLogging()
}
