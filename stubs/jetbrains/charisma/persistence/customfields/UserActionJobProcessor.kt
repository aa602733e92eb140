// Stand-in for the host's user action job processor: queued jobs run later on worker threads.
package jetbrains.charisma.persistence.customfields

import java.util.concurrent.Executors
import jetbrains.exodus.core.execution.Job
import mu.KotlinLogging

private val log = KotlinLogging.logger("jetbrains.charisma.persistence.customfields.UserActionJobProcessor")

class UserActionJobProcessor {
    private val executor = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "user-action-jobs").apply { isDaemon = true }
    }

    /** Runs job.execute() later, outside the caller's transaction. */
    fun queue(job: Job) {
        executor.execute {
            try {
                job.execute()
            } catch (e: Exception) {
                log.error("Queued job failed", e)
            }
        }
    }
}

val userActionJobProcessor = UserActionJobProcessor()
