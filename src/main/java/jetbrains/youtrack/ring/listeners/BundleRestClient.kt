/*
 * Sends one setting change to the bundle configurator's internal settings endpoint. post builds
 * the URI from a configured token and a system property, and serializes the name, the value and a
 * validation-skip flag to JSON. It then executes the request on a lazily built pooled Apache HTTP
 * client. shouldNotifyBundle is left for callers to check, since post does not consult it. The
 * response is returned unconsumed, so the caller must consume or close it.
 */
package jetbrains.youtrack.ring.listeners

import com.google.gson.GsonBuilder

import java.net.URI

import javax.ws.rs.core.UriBuilder

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings

import mu.KLogging

import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpPost
import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.springframework.stereotype.Service

@Service("bundleRestClient")
class BundleRestClient {

  // Client for the internal configurator endpoint; uses the platform's default certificate and host name checks
  private val client: HttpClient by lazy {
    val sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory()
    val registryBuilder = RegistryBuilder.create<ConnectionSocketFactory>()
    registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory())
    registryBuilder.register("https", sslSocketFactory)
    val socketFactoryRegistry = registryBuilder.build()
    // The pool knows only the two schemes registered above; a configurator URL with any other
    // scheme fails when the request is executed.
    val cm = PoolingHttpClientConnectionManager(socketFactoryRegistry)
    HttpClients.createMinimal(cm)
  }

  /**
   * Evaluated once on first access, so later changes to the bundle settings are not seen.
   */
  val shouldNotifyBundle: Boolean by lazy { XdRingBundleSettings.isBundleDistribution() }

  fun post(propertyName: String,
           propertyValue: String,
           skipBundleValidation: Boolean = false): HttpResponse {
    // The token and URL are read again on every post.
    val post = HttpPost(buildUri())
    post.entity = StringEntity(toJson(propertyName, propertyValue, skipBundleValidation), ContentType.APPLICATION_JSON)
    return client.execute(post)
  }

  private fun buildUri(): URI {
    val bundleToken = ConfigurationParameter.getParameter(XdRingBundleSettings.BUNDLE_CONFIGURATOR_TOKEN)
    // If the property is unset, UriBuilder.fromUri receives null and throws
    // IllegalArgumentException.
    val configuratorInternalUrl = System.getProperty(XdRingBundleSettings.BUNDLE_CONFIGURATOR_INTERNAL_URL)
    // A base of B and token T give B/api/settings?bundleBackendToken=T.
    return UriBuilder
      .fromUri(configuratorInternalUrl)
      .path("api")
      .path("settings")
      .queryParam("bundleBackendToken", bundleToken)
      .build()
  }

  /**
   * For example, name n, value v and no skip produce {"property": {"name": "n", "value": "v"},
   * "skipValidation": false}, with pretty-printing.
   */
  private fun toJson(propertyName: String,
                     propertyValue: String,
                     skipBundleValidation: Boolean): String =
    GsonBuilder().setPrettyPrinting()
      .create()
      .toJson(BundleMessage(BundleProperty(propertyName, propertyValue), skipBundleValidation))

  /**
   * Gson takes the JSON keys from these property names, so renaming them changes what the
   * configurator receives.
   */
  private data class BundleProperty(val name: String, val value: String)
  private data class BundleMessage(val property: BundleProperty, val skipValidation: Boolean)

  companion object : KLogging()
}
