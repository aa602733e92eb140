// Stand-in for the persistence library's change inspection and lookup by id.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.emptyQuery
import kotlin.reflect.KProperty1

private fun valueOf(value: Any?) = if (value is XdQuery<*>) value.entityIterable.toSet() else value

/**
 * Whether the property (a value or a link's targets) differs between the last flush and now. On the `old` entity
 * given to an updated listener it compares that old state with the current one.
 */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean {
    val (old, current) = XdModel.changeOf(this) ?: return false
    old ?: return true
    return valueOf(property.get(old as R)) != valueOf(property.get(current as R))
}

/** The targets removed from the link since the last flush. */
@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdMutableQuery<T>>): XdQuery<T> {
    val change = XdModel.changeOf(this)
    val currentLinks = property.get((change?.second ?: this) as R)
    val old = change?.first ?: return currentLinks.entityType.emptyQuery()
    val currentTargets = currentLinks.entityIterable.toSet()
    return property.get(old as R).entityIterable.filter { it !in currentTargets }.asQuery(currentLinks.entityType)
}

/** Accepts the string form of an EntityId. */
fun <T : XdEntity> XdEntityType<T>.findById(id: String): T =
    wrap(store.findById(id) ?: throw NoSuchElementException("No $entityType with id $id"))
