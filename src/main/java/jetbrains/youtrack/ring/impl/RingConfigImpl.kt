/*
 * Starts and reports on this application's Hub integration. initHubIntegration waits for Hub with
 * wakeUpHub, then tests the connection in a transaction, registering the service if Hub lacks it.
 * On success it exports data and initializes permission caches, then applies refactorings unless a
 * registration just happened or the database is read-only. Entity listeners are installed at the
 * end whether or not Hub is enabled in settings. "Enabled" is taken from hubClientFactory's last
 * connection test, not from stored settings.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.client.ConnectionTestResult
import jetbrains.youtrack.ring.client.RemoteApiAsyncInitJob
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.client.ringApiFactory
import jetbrains.youtrack.ring.persistence.XdRingBundleSettings
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.maintenance.hubReadOnlyManager
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.ring.listeners.dbListenersInstaller
import jetbrains.youtrack.ring.sync.youtrackMobileService
import jetbrains.youtrack.ring.cache.customFieldsPermissionsCache
import jetbrains.youtrack.ring.refactoring.ringContextRefactoringContainer
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.refactoring.XdRefactoring
import mu.KLogging
import org.springframework.stereotype.Service

@LocalScoped
@Service("ringConfig")
class RingConfigImpl : SingleElementApplicationStateListener(ApplicationState.SPRING_INITIALIZED), RingConfig {
    private val hasEmbeddedHub = "true" == ConfigurationParameter.getParameter("jetbrains.youtrack.hasEmbeddedHub")
    private val embeddedHubDisabled = java.lang.Boolean.getBoolean("jetbrains.youtrack.disableBundledHub")

    /**
     * This can change whenever a connection test runs, without any change to stored settings.
     */
    override fun isEnabled() = hubClientFactory.lastConnectionTestResult == ConnectionTestResult.OK

    /**
     * True when settings ask for Hub but the last test gave any result other than OK.
     */
    override fun isBroken() = ringSettings.enabled && !isEnabled()

    val isReadOnly: Boolean get() = hubReadOnlyManager.isReadOnly()

    /**
     * Requires the configuration parameter to equal "true" exactly and the system property not to
     * be "true"; a missing parameter counts as false.
     */
    override fun hasEmbeddedHub(): Boolean = hasEmbeddedHub && !embeddedHubDisabled
    fun getYouTrackServiceId() = ringSettings.serviceId
    fun getYoutrackMobileServiceSecret() = youtrackMobileService.secret
    fun getYoutrackMobileServiceId() = youtrackMobileService.uuid

    override fun changed() {
        // Settings are rewritten only on a writable database, and both records are updated in one
        // transaction.
        if (!isReadonly) {
            transactional {
                ringSettings.updateFromConfigurationProperties()
                XdRingBundleSettings.getOrCreate().updateFromConfigurationProperties()
            }
        }
        // This check runs even on a read-only database, so the init job can still be submitted
        // there.
        if (transactional { ringSettings.enabled && xdApplicationMetaData.setupComplete }) {
            hubIntegrationJobRunner.submitJob(RemoteApiAsyncInitJob())
        }
    }

    override fun initHubIntegration() {
        if (transactional { ringSettings.enabled }) {
            // Cleared after a fresh service registration, so refactorings are skipped on that
            // startup.
            var runRefactorings = true
            logger.info("Hub integration is enabled")
            wakeUpHub()
            try {
                var result = ConnectionTestResult.NOT_YET_DEFINED
                transactional {
                    result = hubClientFactory.testConnection()
                    // Registration is tried only when Hub reports the service unknown and both
                    // serviceId and secret are stored; the connection is then tested again.
                    if (result == ConnectionTestResult.SERVICE_NOT_REGISTERED &&
                            ringSettings.serviceId != null && ringSettings.secret != null) {
                        logger.info("New YouTrack service will be registered in Hub")
                        ringAuditLog.withActivity("Service registration") {
                            hubClientFactory.registerService()
                        }
                        runRefactorings = false
                        result = hubClientFactory.testConnection()
                        // The init job tested the connection before the service existed, so the
                        // remote API is created here.
                        if (result.isSuccessful) ringApiFactory.createRemoteApi()
                    }
                }
                // On failure only an error is logged, and the export and cache initialization are
                // skipped.
                if (result.isSuccessful) {
                    logger.info("Tested connection to Hub: " + result.getMessage(false))
                    ringAuditLog.withActivity("Startup export") {
                        ringApi.exportAll()
                    }
                    transactional {
                        ringApi.permissionCache.init()
                        hubSecurity.init()

                        customFieldsPermissionsCache.init()
                    }
                } else {
                    logger.error("Hub integration init failed: " + result.getMessage(false))
                }
            } catch (e: Exception) {
                // An exception from a connection test, export or cache init is logged here, and
                // startup goes on to the refactoring check.
                logger.error("Can't initialize Hub integration", e)
            }
            // This makes a new connection test, so refactorings need Hub reachable at this moment,
            // not just earlier.
            runRefactorings = runRefactorings && hubClientFactory.testConnection().isSuccessful && !isReadonly
            if (runRefactorings) {
                ringAuditLog.withActivity("Hub refactorings") {
                    XdRefactoring.applyAll(ringContextRefactoringContainer)
                }
            }
        }
        // Runs whether or not Hub integration is enabled.
        dbListenersInstaller.installEntityListeners()
    }

    /**
     * Polls until a result other than CANT_CONNECT, TIMEOUT or WRONG_URL appears, or the attempts
     * run out. The outcome is not returned. Example: not hosted, three CANT_CONNECT results give
     * three 10-second sleeps, including one after the last attempt.
     */
    private fun wakeUpHub() {
        var attempt = 0
        // Hosted installations allow 15 attempts instead of 3.
        val hubWakeUpAttemptsMax = if (ConfigurationUtil.isYoutrackHosted) HOSTED_HUB_WAKEUP_ATTEMPTS_ON_NOT_FOUND else HUB_WAKEUP_ATTEMPTS
        while (attempt < hubWakeUpAttemptsMax) {
            var result: ConnectionTestResult? = null
            try {
                transactional { result = hubClientFactory.testConnection() }
                logHubWakeUpAttempt(result, ++attempt, hubWakeUpAttemptsMax)
                if (result !== ConnectionTestResult.CANT_CONNECT && result !== ConnectionTestResult.TIMEOUT) {
                    // WRONG_URL is retried after a shorter 2-second pause rather than ending the
                    // wait.
                    if (result === ConnectionTestResult.WRONG_URL) {
                        Thread.sleep(2000)
                        continue
                    }
                    break
                }
                Thread.sleep(10000)
            } catch (e: Exception) {
                // The attempt count also rises on exceptions, so the loop still ends after the
                // maximum.
                logHubWakeUpAttempt(result, ++attempt, hubWakeUpAttemptsMax)
                logger.warn("Exception during waking up hub", e)
                Thread.sleep(10000)
            }
        }
    }

    /**
     * result is null when testConnection threw, and the log then shows "null".
     */
    private fun logHubWakeUpAttempt(result: ConnectionTestResult?, attempt: Int, hubWakeUpAttemptsMax: Int) {
        val domain = ConfigurationParameter.getParameter("domain")
        val builder = StringBuilder("Establishing connection to Hub")
        if (domain != null) {
            builder.append(", domain - ").append(domain)
        }
        builder.append(". Attempt ").append(attempt).append(" of ").append(hubWakeUpAttemptsMax)
        builder.append(". Result: ").append(result?.getMessage(false))
        logger.info(builder.toString())
    }

    companion object : KLogging() {
        private const val HUB_WAKEUP_ATTEMPTS = 3
        private const val HOSTED_HUB_WAKEUP_ATTEMPTS_ON_NOT_FOUND = 15
    }
}
