/*
 * Non-error HubExportResult for an item already exported: it carries only the Hub UUID and a fixed
 * message, with no exception or Hub message.
 */
package jetbrains.youtrack.ring.export

import jetbrains.youtrack.api.ring.HubExportResult

class AlreadyExportedResult(override val hubUuid: String) : HubExportResult {

    override val exception : Void? = null

    override val hubMessage : Void? = null

    override val message: String = "Already exported"

    override fun hasError(): Boolean = false
}
