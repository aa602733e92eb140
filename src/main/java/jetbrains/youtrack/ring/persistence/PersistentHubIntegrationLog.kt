package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import org.springframework.stereotype.Component

@Component
class PersistentHubIntegrationLog {
    /**
     * Resolved on every access rather than cached, so each call uses the settings profile visible
     * inside the current transaction.
     */
    private val persistentLog: XdExportLog
        get() = ringSettings.profile

    fun info(message: String) {
        // Each call opens its own transaction, because the message is stored as a persistent
        // entity, not just written to the logger.
        transactional { persistentLog.info(message) }
    }

    fun warn(message: String) {
        transactional { persistentLog.warn(message) }
    }

    fun warn(message: String, throwable: Throwable) {
        transactional { persistentLog.warn(message, throwable) }
    }

    fun error(message: String) {
        transactional { persistentLog.error(message) }
    }

    fun error(message: String, throwable: Throwable) {
        transactional {
            persistentLog.error(message, throwable)
        }
    }

    fun error(message: String, quickfix: XdHubMappingQuickFix) {
        transactional {
            // No throwable is attached here, so the stored message carries only the text and the
            // quick fix.
            persistentLog.error(message, null, quickfix)
        }
    }
}
