// Stand-in for the host's accessor of the current entity store.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdModel

val transientEntityStore: TransientEntityStore get() = XdModel.store
