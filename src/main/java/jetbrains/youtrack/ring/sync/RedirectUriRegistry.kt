/*
 * Works out the base URL of an incoming request and registers it in the Hub service's base URLs if
 * it is not already known here. The local baseUrls set is replaced wholesale, either from outside
 * through updateRedirectUris or after Hub accepts an update.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentSkipListSet
import javax.servlet.http.HttpServletRequest

@Component
@LocalScoped
class RedirectUriRegistry {
    companion object : KLogging()

    @Volatile
    private var baseUrls: Set<String> = HashSet()

    private val client: ServiceClient
        get() = hubClient.accountsClient.serviceClient

    fun ensureRedirectUriExists(req: HttpServletRequest) {
        val builder = StringBuilder(req.scheme)
            .append("://")
            .append(req.serverName)
        // The port is left out only for the default ones. For example, https on 443 gives no port,
        // while https on 8443 appends ":8443".
        if (shouldAppendPortToRedirectUri(req)) {
            builder.append(":").append(req.serverPort)
        }
        if (req.contextPath.isNotEmpty()) {
            builder.append(req.contextPath)
        }
        ensureRedirectUriExists(builder.toString())
    }

    fun ensureRedirectUriExists(uri: String) {
        // Any failure is only logged, and the URI stays unknown here, so a later request tries
        // again.
        try {
            if (!baseUrls.contains(uri)) {
                updateServiceRedirectUris(uri)
            }
        } catch (e: Exception) {
            logger.warn("Failed to register redirect uri in Hub", e)
        }
    }

    fun updateRedirectUris(uris: Set<String>) {
        baseUrls = ConcurrentSkipListSet(uris)
    }

    @Synchronized
    fun updateServiceRedirectUris(newBaseUrl: String) {
        // ringSettings.serviceId!! throws if no service id is set, and ensureRedirectUriExists
        // catches that.
        val service: Service? = client.getService(ringSettings.serviceId!!, null)
        val urls = mutableSetOf(newBaseUrl).apply { addAll(service?.baseUrls ?: emptyList()) }
        val updatedService = ServiceJSON()
        updatedService.baseUrls = urls
        client.updateService(ringSettings.serviceId!!, updatedService)
        // Kept as registered only once Hub took them, so a failed update is tried again.
        baseUrls = urls
    }

    private fun shouldAppendPortToRedirectUri(req: HttpServletRequest) =
        (!"http".equals(req.scheme, ignoreCase = true) || req.serverPort != 80) &&
                (!"https".equals(req.scheme, ignoreCase = true) || req.serverPort != 443)
}
