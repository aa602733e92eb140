/*
 * An export result that always reports success and carries a Hub UUID and message, logging the
 * message on construction; hub message and exception are null.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult
import mu.KLogging

class SuccessExportResult(override val hubUuid: String, override val message: String) : HubExportResult {
    companion object : KLogging()

    init {
        logger.info(message)
    }

    override fun hasError(): Boolean {
        return false
    }

    override val hubMessage: Nothing? = null

    override val exception: Nothing? = null
}
