// Stand-in for the REST framework's mapping of a store entity type to its REST entity class.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping<R : DatabaseEntity, X : XdEntity>(val entityType: XdEntityType<X>, val cls: Class<R>) {
    fun wrap(entity: Entity): R = cls.getDeclaredConstructor().newInstance().also { it.boundEntity = entity }
}
