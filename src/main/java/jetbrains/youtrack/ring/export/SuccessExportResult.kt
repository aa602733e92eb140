package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult
import mu.KLogging

/**
 * Result that always reports success; the message is logged once on construction.
 */
class SuccessExportResult(private val hubUuid: String, private val message: String) : HubExportResult {
    companion object : KLogging()

    init {
        logger.info(message)
    }

    override fun getHubUuid(): String {
        return hubUuid
    }

    override fun hasError(): Boolean {
        return false
    }

    override fun getMessage(): String {
        return message
    }

    /**
     * A success result carries neither a Hub message nor an exception, so both are always null.
     */
    override fun getHubMessage(): Nothing? {
        return null
    }

    override fun getException(): Nothing? {
        return null
    }
}
