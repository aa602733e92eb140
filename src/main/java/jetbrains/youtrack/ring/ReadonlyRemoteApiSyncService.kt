/*
 * Every minute, and only while isReadonly() returns true, this scheduled job invalidates the
 * security cache container, so that cached security data is rebuilt instead of kept for the whole
 * read-only period.
 */
package jetbrains.youtrack.ring

import jetbrains.charisma.persistent.isReadonly
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.scheduling.LocalScheduling
import jetbrains.youtrack.security.securityCacheContainer
import mu.KLogging
import org.quartz.SimpleScheduleBuilder
import org.quartz.Trigger
import org.springframework.stereotype.Component

@Component
@LocalScoped
class ReadonlyRemoteApiSyncService : LocalScheduling() {
    companion object : KLogging()

    override fun createTrigger(): Trigger =
        quartzFactory.newTrigger(this, SimpleScheduleBuilder.repeatMinutelyForever(1))

    override fun shouldExecute(): Boolean = isReadonly()

    override fun execute() {
        securityCacheContainer.invalidate()
    }
}
