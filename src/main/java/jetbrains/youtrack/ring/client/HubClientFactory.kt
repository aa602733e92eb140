/*
 * Gives per-scope access to a HubClients instance, exposing its connection test with trace
 * logging, the last stored test result and service registration in Hub.
 */
package jetbrains.youtrack.ring.client

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.ring.sync.youtrackService

import mu.KLogging

import org.springframework.stereotype.Service

@Service
@LocalScoped
open class HubClientFactory {

    open val clients = HubClients()

    open fun testConnection() : ConnectionTestResult {
        val result = clients.testConnection()
        logger.trace("Checking connection to Hub: $result")
        return result
    }

    /**
     * Reads the result held by clients and does not run a new test.
     */
    open val lastConnectionTestResult: ConnectionTestResult get() = clients.connectionTestResult

    /**
     * Registers this service in Hub with the id and secret stored in the settings.
     */
    open fun registerService() = youtrackService.register()

    companion object: KLogging()
}
