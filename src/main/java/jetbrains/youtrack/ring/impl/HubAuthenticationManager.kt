/*
 * Authenticates login contexts against the hub and builds login and logout URLs that point at the
 * local /oauth endpoint. The authorize method resolves "perm:" tokens by a bearer header,
 * otherwise calls hubClient.login, and if that call fails with a non-OAuth error it uses the hub
 * UUID already stored on the context's user. It then resolves or syncs a RingUser while
 * notification, rule and event hooks are suppressed for the thread. Each public entry point first
 * checks that ring integration is enabled, and getLogout builds its URL through getLogin's builder
 * with renew set.
 */
package jetbrains.youtrack.ring.impl

import com.intellij.hub.auth.OAuthException
import jetbrains.charisma.authentication.BaseAuthenticationManager
import jetbrains.charisma.authentication.IAuthenticationManager
import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.maintenance.eventIssueListener
import jetbrains.youtrack.ring.sync.RingUser
import mu.KLogging
import org.apache.http.client.utils.URIBuilder
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL

@Component("hubAuthenticationManager")
class HubAuthenticationManager : BaseAuthenticationManager() {
    /**
     * If possible, uses REST client to authenticate using OAuth. If it fails, does fallback to Charisma's login/password
     * system. Charisma is used also for tokens that begin with `perm`.
     */
    override fun authorize(context: LoginContext): Entity? {
        // Throws IllegalStateException before any lookup when integration is disabled.
        assertRingIntegrationIsEnabled()
        if (context.password.startsWith("perm:")) {
            try {
                // A null resolution is returned as is, so only an exception lets a "perm:" token
                // fall through to the hub login below.
                return hubUuidResolver.resolveUserByAuthHeader("Bearer " + context.password)?.entity
            } catch (e: Exception) {
                logger.warn("Rest login attempt failed for user [" + context.login + ']', e)
            }

        }
        var remoteUserId = try {
            val id = hubClient.login(context)
            logLegacyRestLogin(context)
            id
        } catch (e: OAuthException) {
            val message = "Rest login attempt failed: " + e.message
            if (message.contains("Invalid resource owner credentials")) {
                logger.info(message)
            } else {
                logger.warn(message)
            }
            return null
        } catch (t: Throwable) {
            // Any other failure yields a null id, so the fallback below can still authorize a
            // locally known user.
            logger.warn("Rest login attempt failed for user [" + context.login + ']', t)
            null
        }

        if (remoteUserId == null) {
            remoteUserId = context.user?.hubUuid
        }

        if (remoteUserId != null) {
            // These four thread markers keep the sync from triggering ring notifications, rules
            // and issue event listeners; the finally block removes each one even if resolving or
            // flushing throws.
            try {
                HubReplicatingMarker.suspendRingNotificationsForThread()
                ruleEngine.addIgnoreThread()
                systemApplyEventMarker.add()
                eventIssueListener.addIgnoreThread()
                val entity = RingUser(remoteUserId).resolveOrSyncIfMissing()?.entity
                // Flushes so that a user created by the sync is persisted before it is returned.
                flush()
                return entity
            } finally {
                HubReplicatingMarker.resumeRingNotificationsForThread()
                ruleEngine.removeIgnoreThread()
                systemApplyEventMarker.remove()
                eventIssueListener.removeIgnoreThread()
            }
        }

        return null
    }

    private fun logLegacyRestLogin(context: LoginContext) {
        // permanent tokens and XXXX-XXXX-XXXX-XXXX-XXXX style keys are not logged
        if (!context.password.startsWith("perm:") && !context.password.matches("[0-9A-Z]{4}(-[0-9A-Z]{4}){4}".toRegex())) {
            var ip = "<unknown>"
            var ua = "<unknown>"
            // Outside request processing, ip and ua stay "<unknown>".
            if (BaseApplication.isInsideRequestProcessing()) {
                ip = BaseApplication.getRequest().getRemoteAddr()
                BaseApplication.getRequest().getHeader("User-Agent")?.let { ua = it }
            }

            legacyAuthLogger.debug("[" + context.login + "@" + ip + "] Login/password REST API login by user agent " + ua)
        }
    }

    override fun getLogin(): IAuthenticationManager.LoginUrlBuilder {
        assertRingIntegrationIsEnabled()
        return object : LoginUrlBuilder(this) {
            override fun url(): String {
                try {
                    var returnUrl = returnTo
                    // A null or empty returnTo becomes the context path plus "/", for example
                    // "/app/"; otherwise an absolute URL is cut down to its path and query.
                    if (returnUrl == null || returnUrl.isEmpty()) {
                        returnUrl = BaseApplication.getRequest().contextPath + "/"
                    } else {
                        returnUrl = getRelativeUrl(returnUrl)
                    }

                    val builder = URIBuilder(BaseApplication.getRequest().contextPath + "/oauth")
                    builder.addParameter("state", returnUrl)
                    if (message != null) {
                        builder.addParameter("message", message)
                    }

                    if (renew) {
                        // With renew set, the URL gets a "#renew" fragment.
                        builder.setFragment("renew")
                    }

                    val result = builder.build().toString()
                    // Guarantees a leading "/" on the returned URL.
                    return if (result.startsWith("/")) result else "/$result"
                } catch (e: URISyntaxException) {
                    throw RuntimeException(e)
                }

            }
        }
    }

    override fun getLogout(): IAuthenticationManager.LogoutUrlBuilder {
        assertRingIntegrationIsEnabled()
        return object : LogoutUrlBuilder(this) {
            override fun url(): String {
                // When an after-login URL is set, it becomes the state of the renewed login URL;
                // otherwise the default return URL is used.
                val afterLoginUrl = securityNavigator.afterLoginUrl
                return if (afterLoginUrl == null)
                    login.renew().url()
                else
                    login.renew().returnTo(afterLoginUrl).url()
            }
        }
    }

    /**
     * An absolute URL with path /issues and query q=a yields "/issues?q=a", dropping scheme, host
     * and port; null or "/"-prefixed input is returned unchanged, and a malformed URL is rethrown
     * as RuntimeException.
     */
    internal fun getRelativeUrl(absoluteUrl: String?): String? {
        if (absoluteUrl != null && !absoluteUrl.startsWith("/")) {
            try {
                val url = URL(absoluteUrl)
                val query = url.query
                // An empty query returns the bare path with no trailing "?".
                return if (query != null && query.isNotEmpty()) {
                    url.path + "?" + query
                } else {
                    url.path
                }
            } catch (e: MalformedURLException) {
                throw RuntimeException(e)
            }

        } else {
            return absoluteUrl
        }
    }

    private fun assertRingIntegrationIsEnabled() {
        // Reads the config inside a transactional block and throws IllegalStateException when
        // integration is off.
        transactional {
            if (!ringConfig.isEnabled) {
                throw IllegalStateException("Ring integration is not active")
            }
        }
    }

    companion object : KLogging() {
        /**
         * logLegacyRestLogin writes its debug lines to this named logger, kept apart from the
         * class logger.
         */
        val legacyAuthLogger = logger("jetbrains.youtrack.auth.legacy")
    }
}
