/*
 * Contract mapping an entity to a Hub DTO, plus a helper that renders a stored file as a data URI,
 * or null with a logged warning.
 */
package jetbrains.youtrack.ring.export.dto

import com.intellij.hub.core.data.uri.DataURI
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.ring.persistence.persistentLog

interface HubDtoBuilder<T, V> {
  fun build(entity: T) : V

  val XdPersistentFile.dataUri: String?
    get() = try {
      // A missing MIME type or missing content throws here, which also ends in null.
      DataURI(mimeType!!, content!!).dataURI
    } catch (e: Exception) {
      persistentLog.warn("Can't export user group icon", e)
      null
    }
}
