// Stand-in for the persistence library's singleton entity type: one entity, created and initialised on first get().
package kotlinx.dnq.singleton

import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

open class XdSingletonEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) : XdEntityType<T>(entityType, storeContainer) {
    open fun T.initSingleton() {}

    private fun find() = store.entities(setOf(entityType)).firstOrNull()

    fun get(): T = wrap(find() ?: synchronized(this) {
        store.systemTransaction {
            find() ?: store.newEntity(entityType).also { wrap(it).initSingleton() }
        }
    })
}
