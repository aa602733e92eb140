/*
 * Base class for adapters that push one kind of entity to Hub; subclasses must implement export,
 * and the other operations default to doing nothing or reporting success.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import mu.KLogging
import org.apache.http.client.ClientProtocolException

abstract class HubSyncAdapter<T> {
    /**
     * Exports in iteration order and discards each result; an exception from export skips the
     * remaining entities.
     */
    open fun bulkExport(entities: Iterable<T>) {
        entities.forEach {
            export(it)
        }
    }

    abstract fun export(youtrackEntity: T): HubExportResult

    open fun add(youtrackEntity: T): HubExportResult = AlreadyExportedResult("")

    open fun update(youtrackEntity: T) {}

    open fun remove(youtrackEntity: T) {}

    open fun isExported(youtrackEntity: T): Boolean = true

    // Retries the closure after a pause while it fails with ClientProtocolException
    protected fun <R> retry(countdown : Int = 10, closure: () -> R) : R {
        return try {
            closure()
        } catch (e: Exception) {
            if (e is ClientProtocolException || e.cause is ClientProtocolException) {
                Thread.sleep(500)
                if (countdown > 0) {
                    logger.info("ClientProtocolException: ${e.message}, retrying")
                    retry(countdown - 1, closure)
                } else {
                    closure()
                }
            } else {
                throw e
            }
        }
    }

    companion object : KLogging() {
        const val HUB_ID = "\$\$hubId\$\$"
    }
}
