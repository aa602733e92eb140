// Stand-in for the host's local scheduling: each LocalScheduling bean is run by Quartz on its own trigger.
package jetbrains.youtrack.scheduling

import java.util.Properties
import java.util.UUID
import jetbrains.youtrack.core.legacy.transactional
import mu.KotlinLogging
import org.quartz.DisallowConcurrentExecution
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobExecutionContext
import org.quartz.Scheduler
import org.quartz.SimpleScheduleBuilder
import org.quartz.Trigger
import org.quartz.TriggerBuilder
import org.quartz.impl.StdSchedulerFactory

private val log = KotlinLogging.logger("jetbrains.youtrack.scheduling")

abstract class LocalScheduling {
    abstract fun createTrigger(): Trigger
    abstract fun shouldExecute(): Boolean
    abstract fun execute()

    protected val quartzFactory: QuartzFactory get() = QuartzFactory
}

object QuartzFactory {
    fun newTrigger(job: LocalScheduling, schedule: SimpleScheduleBuilder): Trigger =
        TriggerBuilder.newTrigger().withIdentity(jobId(job)).startNow().withSchedule(schedule).build()

    internal fun jobId(job: LocalScheduling) = job.javaClass.name + "@" + System.identityHashCode(job)
}

/** Runs the scheduled beans: shouldExecute() then execute(), never two runs of one job at once. */
class LocalSchedulingRunner(private val jobs: Collection<LocalScheduling>) {
    private var scheduler: Scheduler? = null

    @Synchronized
    fun start() {
        if (scheduler != null) return
        val props = Properties().apply {
            setProperty("org.quartz.scheduler.instanceName", "local-scheduling-" + UUID.randomUUID())
            setProperty("org.quartz.threadPool.threadCount", "4")
            setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore")
            setProperty("org.quartz.scheduler.skipUpdateCheck", "true")
        }
        val s = StdSchedulerFactory(props).scheduler
        for (job in jobs) {
            val trigger = try {
                job.createTrigger()
            } catch (e: Exception) {
                log.error("Can't create trigger of ${job.javaClass.name}", e)
                continue
            }
            val detail = JobBuilder.newJob(LocalSchedulingJob::class.java).withIdentity(QuartzFactory.jobId(job)).build()
            detail.jobDataMap[JOB] = job
            s.scheduleJob(detail, trigger)
        }
        s.start()
        scheduler = s
    }

    @Synchronized
    fun stop() {
        scheduler?.shutdown(true)
        scheduler = null
    }

    @DisallowConcurrentExecution
    class LocalSchedulingJob : Job {
        override fun execute(context: JobExecutionContext) {
            val job = context.mergedJobDataMap[JOB] as LocalScheduling
            try {
                // a run is one store transaction: the jobs flush what their handlers change
                if (job.shouldExecute()) transactional { job.execute() }
            } catch (e: Exception) {
                log.error("Scheduled job ${job.javaClass.name} failed", e)
            }
        }
    }

    private companion object {
        const val JOB = "localScheduling"
    }
}
