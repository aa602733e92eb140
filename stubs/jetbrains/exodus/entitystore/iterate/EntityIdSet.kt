// Stand-in for the persistence library's set of entity ids.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.EntityId

class EntityIdSet(ids: Iterable<EntityId>) : Iterable<EntityId> {
    private val ids = ids.toHashSet()

    fun contains(id: EntityId?) = id in ids

    override fun iterator() = ids.iterator()
}
