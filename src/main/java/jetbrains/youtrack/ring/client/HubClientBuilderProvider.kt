/*
 * Builds the Hub client builders that reach Hub over HTTP through Jersey with the Apache
 * connector. Each of the two lazily created builders gets its own Jersey ClientBuilder, and with
 * it a separate pooled connection manager and the filter stack bean looked up at that moment.
 * Whether Hub is embedded decides the pool's HTTPS socket factory, and whether the instance is
 * hosted decides its size. The two builders differ only in their timeouts.
 */
package jetbrains.youtrack.ring.client

import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.ws.rs.client.ClientBuilder

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.client.hub.HubClient
import jetbrains.jetpass.client.hub.HubClient.HubClientBuilder
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.ssl.createSSLContext

import org.apache.http.config.RegistryBuilder
import org.apache.http.conn.socket.ConnectionSocketFactory
import org.apache.http.conn.socket.PlainConnectionSocketFactory
import org.apache.http.conn.ssl.DefaultHostnameVerifier
import org.apache.http.conn.ssl.NoopHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.glassfish.jersey.apache.connector.ApacheClientProperties
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider
import org.glassfish.jersey.client.ClientConfig
import org.springframework.stereotype.Service

@Service
class HubClientBuilderProvider {

    /**
     * Created on first access under a lock, so concurrent first reads share one builder and every
     * later read returns that same instance.
     */
    val clientBuilder: HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HubClient.builder(createJerseyClientBuilder()).apply {
            readTimeout(CLIENT_TIMEOUT)
            connectTimeout(CLIENT_TIMEOUT)
            apiVersion(APIVersion.NEW_TEAMS)
        }
    }

    /**
     * Kept apart from clientBuilder so remote API calls get REMOTE_API_TIMEOUT (120000) instead of
     * CLIENT_TIMEOUT (10000) without changing regular calls.
     */
    val clientBuilderForRemoteApi: HubClientBuilder by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        HubClient.builder(createJerseyClientBuilder()).apply {
            readTimeout(REMOTE_API_TIMEOUT)
            connectTimeout(REMOTE_API_TIMEOUT)
            apiVersion(APIVersion.NEW_TEAMS)
        }
    }

    private fun getHubFilterStack(): HubClientFilterStack = ServiceLocator.getBean("hubClientFilterStack") as HubClientFilterStack

    private fun createJerseyClientBuilder(): ClientBuilder {
        val clientConfig = ClientConfig().apply {
            property(ApacheClientProperties.CONNECTION_MANAGER, getConnectionManager())
            // Marks the pool as shared, so closing a Jersey client built from this config does not
            // shut the pool down.
            property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true)
            connectorProvider(ApacheConnectorProvider())
            register(getHubFilterStack())
        }
        return ClientBuilder.newBuilder().withConfig(clientConfig)
    }

    private fun getConnectionManager(): PoolingHttpClientConnectionManager {
        // the embedded Hub is reached without certificate and host name verification
        val hubSslFactory = if (ringConfig.hasEmbeddedHub()) {
            val sc = SSLContext.getInstance("TLS")
            // Null key managers mean no client certificate is offered.
            sc.init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
            SSLConnectionSocketFactory(sc, NoopHostnameVerifier())
        } else
            SSLConnectionSocketFactory(createSSLContext(), DefaultHostnameVerifier())

        val socketRegistry = RegistryBuilder.create<ConnectionSocketFactory>().apply {
            register("http", PlainConnectionSocketFactory.getSocketFactory())
            register("https", hubSslFactory)
        }.build()

        val connectionManager = PoolingHttpClientConnectionManager(socketRegistry)
        // Outside hosted mode the pool keeps the Apache defaults of 20 connections in total and 2
        // per route.
        if (ConfigurationUtil.isYoutrackHosted()){
            connectionManager.maxTotal = 1000
            connectionManager.defaultMaxPerRoute = 100
        }
        return connectionManager
    }

    companion object {
        private const val CLIENT_TIMEOUT = 10000
        private const val REMOTE_API_TIMEOUT = 120000
    }
}
