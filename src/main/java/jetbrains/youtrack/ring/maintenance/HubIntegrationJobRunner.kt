package jetbrains.youtrack.ring.maintenance

import java.util.concurrent.Executors

import jetbrains.charisma.persistent.UserActionJob
import jetbrains.youtrack.api.webr.LocalScoped

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * Runs the submitted jobs in the background, one at a time in submission order; a job submitted
 * twice runs twice.
 */
@Component("hubIntegrationJobRunner")
@LocalScoped
class HubIntegrationJobRunner {
    /**
     * One daemon thread, so jobs never overlap, and a waiting job does not keep the JVM alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "Hub integration jobs").apply { isDaemon = true } }

    /**
     * The maintenance job running now, or null.
     */
    @Volatile
    var currentJob: HubIntegrationUserActionJob? = null
        private set

    fun submitJob(job: UserActionJob) {
        executor.execute {
            // Null for jobs of other kinds, so currentJob shows only the maintenance jobs.
            currentJob = job as? HubIntegrationUserActionJob
            try {
                job.runAction()
            } catch (e: Exception) {
                logger.error("Hub integration job ${job.name} failed", e)
            } finally {
                // Cleared even when the job throws.
                currentJob = null
            }
        }
    }

    companion object : KLogging()
}
