// Stand-in for the host's accessor of the storage environment of the current store.
package jetbrains.youtrack.config

import jetbrains.exodus.env.Environment
import kotlinx.dnq.XdModel

val persistentDataEnvironment: Environment get() = XdModel.store.environment
