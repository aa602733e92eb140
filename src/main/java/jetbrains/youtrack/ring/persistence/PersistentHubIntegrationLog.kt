/*
 * Spring component that forwards info, warning and error messages to the export log held by the
 * ring settings profile. Each method runs its write inside transactional, so the profile lookup
 * and the stored message both happen within that block. It keeps no state of its own.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import org.springframework.stereotype.Component

@Component
class PersistentHubIntegrationLog {
    /**
     * This is resolved through ringSettings on every access, so each message goes to whichever
     * profile the settings hold at that moment.
     */
    private val exportLog: XdExportLog
        get() = ringSettings.profile

    fun info(message: String) {
        transactional { exportLog.info(message) }
    }

    fun warn(message: String) {
        transactional { exportLog.warn(message) }
    }

    fun warn(message: String, throwable: Throwable) {
        transactional { exportLog.warn(message, throwable) }
    }

    fun error(message: String) {
        transactional { exportLog.error(message) }
    }

    fun error(message: String, throwable: Throwable) {
        transactional {
            exportLog.error(message, throwable)
        }
    }

    /**
     * A null throwable is passed so that the quick fix lands in the third parameter of
     * XdExportLog.error.
     */
    fun error(message: String, quickfix: XdHubMappingQuickFix) {
        transactional {
            exportLog.error(message, null, quickfix)
        }
    }
}
