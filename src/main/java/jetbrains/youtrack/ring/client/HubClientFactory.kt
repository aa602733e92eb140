package jetbrains.youtrack.ring.client

import jetbrains.youtrack.api.webr.LocalScoped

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

    open val lastConnectionTestResult: ConnectionTestResult get() = clients.connectionTestResult

    companion object: KLogging()
}
