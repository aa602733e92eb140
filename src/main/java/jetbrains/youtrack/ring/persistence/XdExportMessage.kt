/*
 * Persists one export-log message with severity, text, timestamp and an optional quickfix.
 * applyQuickFix runs the quickfix and, if the result has no error, detaches it, tags the text,
 * lowers severity to INFO, logs and invalidates the security cache; a thrown exception is only
 * logged as a warning.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import jetbrains.youtrack.security.securityCacheContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredDateTimeProp
import kotlinx.dnq.xdRequiredStringProp
import org.joda.time.DateTime

class XdExportMessage(entity: Entity) : XdEntity(entity) {
    var log: XdExportLog by xdParent(XdExportLog::messages)
    var severity: XdMessageSeverity by xdLink1(XdMessageSeverity)
    /**
     * Deleting the quickfix entity nulls this link rather than blocking the delete.
     */
    var quickfix: XdHubMappingQuickFix? by xdLink0_1(XdHubMappingQuickFix, onTargetDelete = OnDeletePolicy.CLEAR)
    var message: String by xdRequiredStringProp()
    var timestamp: DateTime by xdRequiredDateTimeProp()

    companion object : XdNaturalEntityType<XdExportMessage>("ExportMessage", LegacyStoreContainer)

    /**
     * Anything but INFO counts, so WARNING and ERROR both yield true.
     */
    val isError get() = severity != XdMessageSeverity.INFO

    fun applyQuickFix() {
        quickfix?.let {
            try {
                val result = it.apply()
                if (!result.hasError()) {
                    // Detaching first makes later calls no-ops, so the suffix is appended only
                    // once.
                    quickfix = null
                    message += " (quickfix applied)"
                    severity = XdMessageSeverity.INFO
                    persistentLog.info(result.message)
                    // drop cached permissions after a successful quickfix
                    securityCacheContainer.invalidate()
                }
            } catch (e: Exception) {
                persistentLog.warn("Failed to apply quickfix: ${e.message}")
            }
        }
    }
}
