package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult
import mu.KLogging

/**
 * Result of a failed export; the message and exception are logged once on construction.
 */
class FailureExportResult(override val message: String, override val exception: Exception?) : HubExportResult {
    companion object : KLogging()

    /**
     * Logs in init, so each construction logs exactly once.
     */
    init {
        logger.warn(message, exception)
    }

    override val hubUuid: String? = null

    override val hubMessage: Nothing? = null

    /**
     * Always true, so callers treat this result as an error.
     */
    override fun hasError(): Boolean = true
}
