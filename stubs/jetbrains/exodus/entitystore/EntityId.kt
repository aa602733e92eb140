// Stand-in for the persistence library's entity id: comparable, value equality, "typeId-localId" as string.
package jetbrains.exodus.entitystore

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.localId }, { it.typeId })

    override fun toString() = "$typeId-$localId"

    companion object {
        fun parse(id: String): PersistentEntityId? = id.split('-').takeIf { it.size == 2 }?.let {
            val typeId = it[0].toIntOrNull()
            val localId = it[1].toLongOrNull()
            if (typeId != null && localId != null) PersistentEntityId(typeId, localId) else null
        }
    }
}
