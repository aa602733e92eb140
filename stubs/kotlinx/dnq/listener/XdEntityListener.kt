// Stand-in for the persistence library's typed entity listener and its registration on the store.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

interface XdEntityListener<T : XdEntity> {
    fun addedSyncBeforeConstraints(added: T) {}
    fun addedSync(added: T) {}
    fun updatedSyncBeforeConstraints(old: T, current: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
}

private class XdListenerAdapter<T : XdEntity>(private val listener: XdEntityListener<T>) : EntityAdapter<Entity>() {
    override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(added.toXd())
    override fun addedSync(added: Entity) = listener.addedSync(added.toXd())
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(old.toXd(), current.toXd())
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(old.toXd(), current.toXd())
    override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(removed.toXd())
    override fun removedSync(removed: Entity) = listener.removedSync(removed.toXd())
}

/** Registers the listener for entities of this type and its subtypes in the type's store; adding it twice is a no-op. */
fun <T : XdEntity> XdEntityType<T>.addListener(listener: XdEntityListener<T>) =
    store.addListener(entityType, XdListenerAdapter(listener), listener)

/** Removes the registration made with [addListener] by listener identity. */
fun <T : XdEntity> XdEntityType<T>.removeListener(listener: XdEntityListener<T>) = store.removeListener(entityType, listener)
