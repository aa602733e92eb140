/*
 * Persistent log entity that writes each message to a named logger and, except for debug, also
 * stores it as a child XdExportMessage with a severity and the current time. Error entries can
 * carry a quick fix on the stored message.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.persistence.quickfix.XdHubMappingQuickFix
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdChildren0_N
import mu.NamedKLogging
import org.joda.time.DateTime

class XdExportLog(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdExportLog>("ExportLog", LegacyStoreContainer)

    val logger = NamedKLogging(javaClass.canonicalName).logger
    val messages by xdChildren0_N(XdExportMessage::log)

    /**
     * Debug output goes only to the logger and is never stored.
     */
    fun debug(message: String) = logger.debug(message)

    fun info(message: String) {
        logger.info(message)
        this.add(message, XdMessageSeverity.INFO)
    }

    fun warn(message: String) {
        logger.warn(message)
        this.add(message, XdMessageSeverity.WARNING)
    }

    /**
     * The throwable reaches only the logger, while the stored message keeps just the text.
     */
    fun warn(message: String, error: Throwable) {
        logger.warn(message, error)
        this.add(message, XdMessageSeverity.WARNING)
    }

    fun error(message: String) {
        logger.error(message)
        this.add(message, XdMessageSeverity.ERROR)
    }

    fun error(message: String, error: Throwable?, fix: XdHubMappingQuickFix? = null) {
        logger.error(message, error)

        // add returns the new message, so the fix is set on that stored record, even when it is
        // null.
        this.add(message, XdMessageSeverity.ERROR).quickfix = fix
    }

    private fun add(msg: String, msgSeverity: XdMessageSeverity): XdExportMessage {
        val message = XdExportMessage.new {
            this.severity = msgSeverity
            this.message = msg
            this.timestamp = DateTime.now()
        }
        // The label is needed because inside new the receiver is the new message, not this log.
        this@XdExportLog.messages.add(message)

        return message
    }
}
