/*
 * Gives callers Hub access through the shared hubClientFactory. Login trades user credentials for
 * a token via the OAuth2 resource owner flow. Each account client property reads the factory's
 * current client on every access, so nothing is cached here.
 */
package jetbrains.youtrack.ring.client

import jetbrains.charisma.authentication.LoginContext
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.client.oauth2.token.OAuth2ResourceOwnerFlow
import jetbrains.youtrack.ring.persistence.ringSettings
import org.springframework.stereotype.Service

/**
 * Wrapper around the Hub clients.
 */
@Service("hubClient")
class AuthClientWrapper {

    fun login(context: LoginContext): String? {
        val login: String = context.login
        val password: String = context.password
        // The result of login is the user carried by the issued token.
        return buildOwnerFlow(login, password).token.user
    }

    private fun buildOwnerFlow(login: String, password: String): OAuth2ResourceOwnerFlow {
        return hubClientFactory.clients.oauthClient.resourceOwnerFlow()
            .apply {
                // The service ID is both the client ID and the requested scope, and the service
                // secret authenticates the client.
                clientId(ringSettings.serviceId)
                addScope(ringSettings.serviceId)
                clientSecret(ringSettings.secret)
                username(login)
                this.password(password)
            }
            .build()
    }

    val accountsClient: BaseAccountsClient
        get() = hubClientFactory.clients.accountsClient

    val anonymousAccountsClient: BaseAccountsClient
        get() = hubClientFactory.clients.anonymousAccountsClient
    
    val accountsClientWithLongTimeouts: BaseAccountsClient
        get() = hubClientFactory.clients.accountsClientForApi
}
