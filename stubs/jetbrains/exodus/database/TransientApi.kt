// Stand-in for the persistence library's transient store interfaces: entity, session, store.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface TransientEntity : Entity

interface TransientStoreSession {
    val isReadonly: Boolean

    fun find(entityType: String, propertyName: String, value: Comparable<*>): Iterable<Entity>

    fun hasChanges(): Boolean

    fun flush()

    fun revert()
}

interface TransientEntityStore {
    val threadSession: TransientStoreSession?

    fun <T> transactional(block: (TransientStoreSession) -> T): T

    fun deleteEntityTypeRefactoring(entityType: String)
}
