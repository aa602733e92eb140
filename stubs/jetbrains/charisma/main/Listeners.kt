// Stand-in for the host's registration of entity listeners: by entity type, and raw listeners by type name.
package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener
import mu.KotlinLogging

private val log = KotlinLogging.logger("jetbrains.charisma.main.Listeners")

/** Registers the listener for entities of the type on this node; adding the same object again is a no-op. */
@JvmName("addLocalListenerTo")
fun <T : XdEntity> addLocalListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    log.info("Entity listener ${listener.javaClass.simpleName} installed on ${entityType.entityType}")
    entityType.addListener(listener)
}

fun <T : XdEntity> XdEntityType<T>.addLocalListener(listener: XdEntityListener<T>) = addLocalListener(this, listener)

/** Removes the registration by listener identity. */
@JvmName("removeLocalListenerFrom")
fun <T : XdEntity> removeLocalListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) = entityType.removeListener(listener)

fun <T : XdEntity> XdEntityType<T>.removeLocalListener(listener: XdEntityListener<T>) = removeListener(listener)

/** Raw entity listeners by entity type name (same hooks and timing as the typed ones). */
class EventsMultiplexerProxy {
    fun addListener(entityType: String, listener: EntityAdapter<Entity>) {
        log.info("Entity listener ${listener.javaClass.simpleName} installed on $entityType")
        XdModel.store.addListener(entityType, listener)
    }

    fun removeListener(entityType: String, listener: EntityAdapter<Entity>) = XdModel.store.removeListener(entityType, listener)
}

val eventsMultiplexerProxy = EventsMultiplexerProxy()
