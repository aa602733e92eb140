/*
 * Builds and holds the Hub client objects for the Hub server set in ringSettings, and records
 * whether the connection works. connect() runs in a transaction and does four things in order. It
 * checks the URL preconditions, builds two Hub clients from the internal URL, fills the four
 * lateinit client fields, and runs a network check and then a credentials check, each only while
 * the earlier stages reported OK. testConnection() reruns the same chain against the existing
 * clients once connect() has finished, and otherwise calls connect(). Reading a client field
 * before connect() has assigned it throws.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.accounts.ServiceCredentialsValidationResult
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.persistence.ringSettings

import mu.KLogging

open class HubClients {
    /**
     * Client bound to the service id and secret. checkService validates its credentials.
     */
    @Volatile open lateinit var accountsClient: BaseAccountsClient
        protected set
    /**
     * Uses the same credentials as accountsClient but comes from clientBuilderForRemoteApi.
     * InvalidateAllCachesCallback wraps this client in a RemoteAPI.
     */
    @Volatile open lateinit var accountsClientForApi: BaseAccountsClient
        protected set
    @Volatile open lateinit var anonymousAccountsClient: BaseAccountsClient
        protected set
    @Volatile open lateinit var oauthClient: OAuth2Client
        protected set

    /**
     * Set by each stage of connect() until one fails, so after a failure it holds the result of the
     * failing check.
     */
    @Volatile var connectionTestResult: ConnectionTestResult = ConnectionTestResult.NOT_YET_DEFINED
        protected set
    /**
     * Set only as the last step of connect(), so a throw partway through leaves it false and the
     * next testConnection() calls connect() again.
     */
    @Volatile private var connected: Boolean = false

    fun connect() = transactional {
        connectionTestResult = checkConnectionPreconditions()
        // Only FORBIDDEN_URL aborts. Any other non-OK result is kept, the later checks are
        // skipped, and the clients are still built.
        if (connectionTestResult === ConnectionTestResult.FORBIDDEN_URL) {
            throw IllegalStateException(ConnectionTestResult.FORBIDDEN_URL.getMessage(false))
        }
        val clientBuilderProvider = ServiceLocator.getBean("hubClientBuilderProvider") as HubClientBuilderProvider
        val hubClient = clientBuilderProvider.clientBuilder.build(ringSettings.internalUrl!!)
        val hubClientForRemoteApi = clientBuilderProvider.clientBuilderForRemoteApi.build(ringSettings.internalUrl!!)

        anonymousAccountsClient = hubClient.accountsClient

        // Runs only when the preconditions passed. For example, EMPTY_URL stays in
        // connectionTestResult and no network call is made.
        if (connectionTestResult == ConnectionTestResult.OK) connectionTestResult = checkNetworkConnectivity(anonymousAccountsClient)

        accountsClient = hubClient.getAccountsClient(ringSettings.serviceId, ringSettings.secret, *JB_APPS)

        // Skipped unless the network check also returned OK. A TIMEOUT from that check therefore
        // remains the stored result.
        if (connectionTestResult == ConnectionTestResult.OK) connectionTestResult = checkService(accountsClient)

        this.oauthClient = hubClient.oAuthClient

        accountsClientForApi = hubClientForRemoteApi.getAccountsClient(ringSettings.serviceId,
                ringSettings.secret, *JB_APPS)
        connected = true
    }

    /**
     * Returns the stored result in both branches. If connect() throws, the exception propagates
     * instead of a result.
     */
    fun testConnection() : ConnectionTestResult {
        if (connected) {
            transactional {
                var result = checkConnectionPreconditions()
                if (result == ConnectionTestResult.OK) {
                    result = checkNetworkConnectivity(anonymousAccountsClient)
                    if (result == ConnectionTestResult.OK) {
                        result = checkService(accountsClient)
                    }
                }
                connectionTestResult = result
            }
        } else {
            connect()
        }
        return connectionTestResult
    }

    private fun checkConnectionPreconditions(): ConnectionTestResult {
        // A Hub URL containing the checked host is rejected unless the parameter is "true" in any
        // case, such as "TRUE". A missing parameter counts as not true.
        if (!"true".equals(ConfigurationParameter.getParameter("jetbrains.youtrack.ring.jbsso"), ignoreCase = true) &&
                looksLikeJbSso(ringSettings.url)) {
            return ConnectionTestResult.FORBIDDEN_URL
        }
        if (ringSettings.url.isNullOrEmpty()) {
            return ConnectionTestResult.EMPTY_URL
        }
        return ConnectionTestResult.OK
    }

    private fun looksLikeJbSso(url: String?): Boolean {
        if (url == null || url.isEmpty()) return false
        return url.contains("hub.jetbrains.com")
    }

    private fun checkNetworkConnectivity(client: BaseAccountsClient) : ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.getStatus() != ServiceCredentialsValidationResult.Status.OK) {
                return when(result.getStatus()) {
                    // The anonymous client carries no service credentials, so this status passes
                    // here and credential problems are left to checkService.
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED -> ConnectionTestResult.OK //Don't fail if credentials are not set
                    ServiceCredentialsValidationResult.Status.EMPTY_URL -> ConnectionTestResult.EMPTY_URL
                    ServiceCredentialsValidationResult.Status.MALFORMED_URL -> ConnectionTestResult.MALFORMED_URL
                    ServiceCredentialsValidationResult.Status.UNKNOWN_HOST -> ConnectionTestResult.UNKNOWN_HOST
                    ServiceCredentialsValidationResult.Status.CANT_CONNECT -> ConnectionTestResult.CANT_CONNECT
                    ServiceCredentialsValidationResult.Status.TIMEOUT -> ConnectionTestResult.TIMEOUT
                    ServiceCredentialsValidationResult.Status.WRONG_URL -> ConnectionTestResult.WRONG_URL
                    else -> ConnectionTestResult(false, result.getStatus().message)
                }
            }
            return ConnectionTestResult.OK
        }
        catch (e: Exception) {
            // Any exception from the call becomes a failed result carrying the exception message,
            // so this check reports failures rather than throwing them.
            return ConnectionTestResult(false, e.message)
        }
    }

    private fun checkService(client: BaseAccountsClient): ConnectionTestResult {
        try {
            val result = client.checkServiceCredentials()
            if (result.getStatus() != ServiceCredentialsValidationResult.Status.OK) {
                // Logs the status text together with the server's message before mapping the
                // status.
                logger.info(result.getStatus().message + ": " + result.getMessage())
                return when(result.getStatus()) {
                    ServiceCredentialsValidationResult.Status.SERVICE_WRONG_SECRET -> ConnectionTestResult.SERVICE_WRONG_SECRET
                    ServiceCredentialsValidationResult.Status.SERVICE_NOT_VERIFIED -> ConnectionTestResult.SERVICE_NOT_TRUSTED
                    // Undefined credentials are reported the same way as an unregistered service.
                    ServiceCredentialsValidationResult.Status.SERVICE_CREDENTIALS_UNDEFINED,
                    ServiceCredentialsValidationResult.Status.SERVICE_NOT_REGISTERED -> ConnectionTestResult.SERVICE_NOT_REGISTERED
                    else -> ConnectionTestResult(false, result.getStatus().message)
                }
            }
            return ConnectionTestResult.OK
        } catch (e: Exception) {
            return ConnectionTestResult(false, e.message)
        }
    }

    companion object : KLogging() {
        /**
         * Passed as the trailing vararg to getAccountsClient for both service-authenticated
         * clients.
         */
        private val JB_APPS = arrayOf("YouTrack", "Upsource", "TeamCity", "VCS Hosting")
    }
}
