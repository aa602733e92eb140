// Stand-in for the host's SSL storages: the key storage and the trust storage.
package jetbrains.charisma.ssl.keystore

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.ssl.XdKeyStorage
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

private fun storage(name: String): XdKeyStorage =
    XdKeyStorage.all().filter { it.name eq name }.firstOrNull() ?: XdKeyStorage.new { this.name = name }

val keyStorage: Entity get() = storage("keys").entity

val trustStorage: XdKeyStorage get() = storage("trust")
