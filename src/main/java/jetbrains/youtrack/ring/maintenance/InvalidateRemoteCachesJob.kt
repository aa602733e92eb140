/*
 * Maintenance job with ordinal 3 that drops all remote API caches and then rebuilds the permission
 * data. Its `run` sets its own audit activity and the Hub notification, rule engine and
 * apply-event markers, then calls `rebuildCaches`. It clears the markers in a finally block.
 * `rebuildCaches` runs step by step and updates `status` at each step. If Hub security is not yet
 * fully initialised, it starts Hub integration setup instead of refreshing permissions.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.security.securityCacheContainer

import mu.KLogging

import org.springframework.stereotype.Component

@Component
@LocalScoped
class InvalidateRemoteCachesJob : HubIntegrationUserActionJob("Invalidate Hub caches job") {
    /**
     * With compareTo in the base class, this job sorts after jobs with a lower ordinal.
     */
    override val ordinal: Int
        get() = 3

    override val uiName: String
        get() = localizer.localizedMsg("InvalidateRemoteCachesJob.Invalidate_caches")
    override val uiDescription: String
        get() = localizer.localizedMsg("InvalidateRemoteCachesJob.Clear_local_data_caches_and_reload_fresh_data_from_Hub")

    companion object : KLogging() {}

    /**
     * Exceptions are caught here, so they are logged as warnings and never reach the error logging
     * in executeAction.
     */
    override fun run() {
        ringAuditLog.withActivity(name) {
            try {
                HubReplicatingMarker.suspendRingNotificationsForThread()
                ruleEngine.addIgnoreThread()
                systemApplyEventMarker.add()

                rebuildCaches()
            } catch (ex: Exception) {
                status = "Cache rebuild failed, see logs for details"
                logger.warn("Failed to rebuild remote api cache", ex)
            } finally {
                HubReplicatingMarker.resumeRingNotificationsForThread()
                ruleEngine.removeIgnoreThread()
                systemApplyEventMarker.remove()
            }
        }
    }

    private fun rebuildCaches() {
        status = "Resyncing remote cache..."
        // The invalidation commits in its own transaction before the permission step starts, so a
        // later failure does not undo it.
        transactional {
            ringApi.invalidateAllCaches()
        }

        status = "Updating permission caches..."

        // Without a completed security init the whole Hub integration has to be set up again
        if (hubSecurity.initComplete) {
            // The permission cache is re-initialised before the security cache is invalidated, and
            // both happen in one transaction.
            transactional {
                ringApi.permissionCache.init()
                securityCacheContainer.invalidate()
            }
        } else {
            ringConfig.initHubIntegration()
        }

        status = "Completed"
    }
}
