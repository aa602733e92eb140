/*
 * Registers and keeps up to date the YouTrack mobile app as an untrusted Hub service, whose fixed
 * key also serves as its secret. Nothing is stored locally: uuid is found by querying Hub by key
 * on every read, and reading it registers the service if it is missing. update sends a fresh
 * record and the vendor data when the service exists, and otherwise registers it. Vendor data is
 * sent through a client that signs in with the service id and key.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.ring.client.hubClient
import org.springframework.stereotype.Component

@LocalScoped
@Component
class YouTrackMobileService : RingService {

    override val key = "YOUTRACK_MOBILE_SERVICE_KEY"

    // the mobile service uses its key as the secret
    override val secret = key

    /**
     * This is looked up by the key on each access, and registers the service if needed. A failed
     * lookup gives "unknown".
     */
    override val uuid: String
        get() = getService()?.getId() ?: run {
            // Once register has created the record, this second lookup by key supplies the id.
            register()
            getService()?.getId() ?: "unknown"
        }

    override fun isRegistered(): Boolean {
        return getService() != null
    }

    override fun register() {
        // The id returned by create is not kept; register gets it by reading uuid, which queries
        // Hub again.
        client.createService(toDto(), null)
        // Reading uuid here finds the record just created, so register is not entered twice.
        updateVendorData(uuid, secret)
    }

    override fun update() {
        if (isRegistered()) {
            // When the service is registered, one update issues three key queries: one in
            // isRegistered and one for each read of uuid.
            client.updateService(uuid, toDto())
            updateVendorData(uuid, secret)
        } else {
            register()
        }
    }

    private fun toDto(): ServiceJSON {
        val service = ServiceJSON()
        service.setKey(key)
        service.setSecret(secret)
        service.setTrusted(false)
        // The redirect goes to the mobile app's own ytoauth scheme rather than to a web address.
        service.setRedirectUris(setOf("ytoauth://landing.url"))
        service.setName("${centralManager.applicationName} Mobile")
        service.setIconUrl(youTrackIconDataUri)
        return service
    }

    private fun updateVendorData(serviceId: String, serviceSecret: String) {
        val client: BaseAccountsClient = hubClient.accountsClient.getHubClient().getAccountsClient(serviceId, serviceSecret)

        val service: ServiceJSON = ServiceJSON()
        service.setApplicationName("YouTrack Mobile")
        service.setVersion(RingService.VERSION)
        service.setVendor(RingService.VENDOR)
        service.setReleaseDate(RingService.RELEASE_DATE)
        client.getServiceClient().updateService(serviceId, service)
    }

    private fun getService() : ServiceJSON? {
        val filter = Filter()
        filter.query("key: " + key)
        // Takes the first service on the page that matches the key, or null if there is none.
        return client.getServicePage(filter, null).services.firstOrNull()
    }
}
