// Stand-in for the host's REST glue: the store provider of root resources and the entity delegate of REST entities.
package jetbrains.charisma.main

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlin.properties.ReadOnlyProperty
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

val gapStoreProvider: TransientEntityStore get() = transientEntityStore

/** The wrapper of the store entity the REST entity is bound to. */
fun <T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> = ReadOnlyProperty { thisRef, _ ->
    (thisRef.boundEntity ?: throw IllegalStateException("${thisRef.javaClass.simpleName} is not bound to an entity")).toXd()
}
