// Stand-in for the host's cluster support: a single node, so no listener replication.
package jetbrains.charisma.persistent.multinode

import kotlin.reflect.KClass
import kotlinx.dnq.XdEntity

val multiNodeEnabled: Boolean = false

fun isPrimary(): Boolean = true

fun isSecondary(): Boolean = false

class DnqListenersReplicator {
    fun registerPrimaryListener(listenerClass: KClass<*>, method: String) {}

    fun <T : XdEntity> registerSecondaryListener(listenerClass: KClass<*>, method: String, handler: (T) -> Unit) {}
}

val dnqListenersReplicator = DnqListenersReplicator()
