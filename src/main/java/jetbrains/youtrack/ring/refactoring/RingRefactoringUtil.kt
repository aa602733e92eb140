/*
 * Adds startJob, which queues a runnable on the user action job processor. The job runs later
 * inside a transient-store transaction and within a Ring audit activity.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.exodus.core.execution.Job
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.ringAuditLog

fun XdRefactoring.startJob(job: Runnable) {
    userActionJobProcessor.queue(object : Job() {
        override fun execute() {
            try {
                DnqUtils.getTransientStore().transactional {
                    ringAuditLog.withActivity("Ring refactorings") {
                        job.run()
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the job, the transaction or the audit wrapper are caught here
                // and logged with the refactoring's name, so they do not leave execute.
                RefactoringSyncLoginsWithHub.logger.warn("Failed during refactoring: " + this@startJob.name, e)
            }
        }
    })
}
