/*
 * Writes audit messages to a dedicated named logger. withActivity stacks an activity label in the
 * MDC for the duration of an action and restores the previous label afterwards, so nested calls
 * build a combined label.
 */
package jetbrains.youtrack.ring

import jetbrains.youtrack.api.webr.LocalScoped
import mu.NamedKLogging
import org.slf4j.MDC
import org.springframework.stereotype.Component

@Component
@LocalScoped
class RingAuditLog {
    companion object : NamedKLogging("jetbrains.youtrack.ring.audit") {
        private const val ACTIVITY_MDC_KEY = "ring.audit.activity"
    }

    fun log(message: String) {
        logger.info(message)
    }

    fun withActivity(activity: String, action: () -> Unit) {
        val oldValue = MDC.get(ACTIVITY_MDC_KEY)

        if (oldValue == null) {
            MDC.put(ACTIVITY_MDC_KEY, activity)
        } else {
            // The newest activity is placed first: an outer "sync" with an inner "import" gives
            // "import | sync", and once the inner action ends the value goes back to "sync".
            MDC.put(ACTIVITY_MDC_KEY, "$activity | $oldValue")
        }

        try {
            action()
        } finally {
            if (oldValue == null) {
                MDC.remove(ACTIVITY_MDC_KEY)
            } else {
                MDC.put(ACTIVITY_MDC_KEY, oldValue)
            }
        }
    }
}
