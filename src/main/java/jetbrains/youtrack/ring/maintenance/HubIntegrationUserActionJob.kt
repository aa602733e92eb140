/*
 * Base class for background Hub integration jobs. Jobs sort by `ordinal`. `start` hands the job to
 * `hubIntegrationJobRunner`. `executeAction` then wraps the subclass `run` in an audit activity
 * named after the job. Around that call it sets four per-thread markers and clears them again in a
 * finally block. A volatile `status` string reports progress to other threads while the job runs.
 */
package jetbrains.youtrack.ring.maintenance

import java.util.UUID

import jetbrains.charisma.persistent.UserActionJob
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.ringAuditLog
import jetbrains.youtrack.ring.rest.hubIntegrationJobRunner
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.charisma.persistent.systemApplyEventMarker

import mu.KLogging

abstract class HubIntegrationUserActionJob(private val jobName: String) : UserActionJob(jobName), Comparable<HubIntegrationUserActionJob> {
    /**
     * Random per instance, so two jobs of the same subclass get different ids.
     */
    val uuid: String = UUID.randomUUID().toString()
    abstract val uiName: String
    abstract val uiDescription: String
    abstract val ordinal: Int

    /**
     * Volatile so that threads reading the status see the latest value written by the job thread.
     */
    @Volatile
    var status: String = ""
        protected set

    /**
     * Orders jobs by ordinal alone; jobs with equal ordinals compare as 0.
     */
    public override fun compareTo(other: HubIntegrationUserActionJob) = this.ordinal.compareTo(other.ordinal)

    fun start() {
        hubIntegrationJobRunner.submitJob(this)
    }

    val isRunning: Boolean
        get() = state == UserActionJob.State.EXECUTING

    override fun executeAction() {
        ringAuditLog.withActivity(jobName) {
            // Silence Hub notifications, rules and issue event listeners for this thread while the job runs
            try {
                HubReplicatingMarker.suspendRingNotificationsForThread()
                ruleEngine.addIgnoreThread()
                systemApplyEventMarker.add()
                eventIssueListener.addIgnoreThread()

                // Exceptions from run are logged and swallowed, so the status always ends as
                // "completed", even after a failure.
                try {
                    status = "$jobName started"
                    run()
                } catch (ex: Exception) {
                    logger.error("Hub integration job failed", ex)
                } finally {
                    status = "$jobName completed"
                }

            } finally {
                HubReplicatingMarker.resumeRingNotificationsForThread()
                ruleEngine.removeIgnoreThread()
                systemApplyEventMarker.remove()
                eventIssueListener.removeIgnoreThread()
            }
        }
    }

    companion object : KLogging()

    /**
     * Subclass hook, called from executeAction with the thread markers already set.
     */
    protected abstract fun run()
}
