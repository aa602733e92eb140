// Stand-in for the persistence library's queries: lazy, re-iterable, evaluated in memory on the store's entities.
package kotlinx.dnq.query

import jetbrains.exodus.database.EntityModel
import jetbrains.exodus.database.LinkMeta
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

typealias XdSearchingNode = NodeBase

interface XdQuery<out T : XdEntity> : Iterable<T> {
    val entityType: XdEntityType<@UnsafeVariance T>
    val entityIterable: Iterable<Entity>
}

interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(entity: T)
    fun remove(entity: T)
    fun clear()
}

/** Reads [source] anew on every iteration. */
open class XdQueryImpl<T : XdEntity>(typeProvider: () -> XdEntityType<T>, private val source: () -> List<Entity>) : XdQuery<T> {
    override val entityType by lazy(typeProvider)

    override val entityIterable: Iterable<Entity> get() = Iterable { source().iterator() }

    override fun iterator(): Iterator<T> = source().map { wrap(it) }.iterator()
}

/** The wrapper of the entity's registered class (no reflection), else through the query's type. */
@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.wrap(entity: Entity): T =
    (if (XdModel[entity.type] != null) XdModel.toXd(entity) else entityType.wrap(entity)) as T

/** The targets of one link of [owner]. */
class XdLinkQuery<T : XdEntity>(
    private val owner: XdEntity,
    private val name: String,
    private val meta: () -> LinkMeta,
    typeProvider: () -> XdEntityType<T>
) : XdQueryImpl<T>(typeProvider, { owner.entity.getLinks(name).toList() }), XdMutableQuery<T> {
    override fun add(entity: T) = EntityModel.link(owner.entity, meta(), entity.entity)

    override fun remove(entity: T) = EntityModel.unlink(owner.entity, meta(), entity.entity)

    override fun clear() = owner.entity.getLinks(name).toList().forEach { EntityModel.unlink(owner.entity, meta(), it) }
}

private class MatchNode(private val predicate: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = predicate(entity)
}

/** Receiver of filter clauses: each clause is called with every entity and compares values already read. */
object FilteringContext {
    infix fun <V : Comparable<V>> V?.eq(value: V?): XdSearchingNode = result(this == value)

    @JvmName("eqEntity")
    infix fun <E : XdEntity> E?.eq(value: E?): XdSearchingNode = result(this == value)

    @JvmName("eqValues")
    fun <V : Comparable<V>> eq(property: V?, value: V?): XdSearchingNode = result(property == value)

    infix fun <V : Comparable<V>> V?.ne(value: V?): XdSearchingNode = result(this != value)

    @JvmName("neEntity")
    infix fun <E : XdEntity> E?.ne(value: E?): XdSearchingNode = result(this != value)

    infix fun XdSearchingNode.and(other: XdSearchingNode): XdSearchingNode = MatchNode { matches(it) && other.matches(it) }

    infix fun XdSearchingNode.or(other: XdSearchingNode): XdSearchingNode = MatchNode { matches(it) || other.matches(it) }

    private fun result(value: Boolean): XdSearchingNode = MatchNode { value }
}

private fun <T : XdEntity> XdQuery<T>.derive(select: (List<Entity>) -> List<Entity>): XdQuery<T> =
    XdQueryImpl({ entityType }) { select(entityIterable.toList()) }

private fun XdEntity?.entityOrNull() = this?.entity

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> {
    val query = this
    // Unlike the Xodus-DNQ library, which runs a filter clause once to build a database search
    // tree, this stub runs the clause again for every entity of the source on each iteration, so
    // any side effect or exception in the clause repeats per entity.
    return derive { entities -> entities.filter { FilteringContext.clause(query.wrap(it)).matches(it) } }
}

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

infix fun <R : XdEntity, V : Comparable<*>> KProperty1<R, V?>.eq(value: V?): XdSearchingNode =
    MatchNode { get(XdModel.toXd(it) as R) == value }

@JvmName("eqLink")
infix fun <R : XdEntity, E : XdEntity> KProperty1<R, E?>.eq(value: E?): XdSearchingNode =
    MatchNode { get(XdModel.toXd(it) as R).entityOrNull() == value.entityOrNull() }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { node.select(it) }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = this

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = Sequence { iterator() }

fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl({ entityType }) { toList() }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = iterator().asSequence().toList()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = iterator().let { if (it.hasNext()) it.next() else null }

fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("Query is empty")

fun XdQuery<*>.any(): Boolean = entityIterable.iterator().hasNext()

fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entity.entity in entityIterable

fun XdQuery<*>.size(): Int = entityIterable.count()

val XdQuery<*>.size: Int get() = size()

val XdQuery<*>.isEmpty: Boolean get() = !any()

@get:JvmName("isNotEmptyProperty")
val XdQuery<*>.isNotEmpty: Boolean get() = any()

fun XdQuery<*>.isNotEmpty(): Boolean = any()

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = derive { it.take(n) }

fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = derive { it.drop(n) }

/** Nulls first; [asc] false reverses the order. */
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> {
    val query = this
    return derive { entities ->
        @Suppress("UNCHECKED_CAST")
        val keyed = entities.map { it to property.get(query.wrap(it)) as Comparable<Any>? }
        val sorted = keyed.sortedWith { a, b -> compareValues(a.second, b.second) }.map { it.first }
        if (asc) sorted else sorted.reversed()
    }
}

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl({ this }) { emptyList() }

fun <T : XdEntity> XdEntityType<T>.queryEntities(entities: Iterable<Entity>): XdQuery<T> = entities.asQuery(this)

fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> =
    derive { entities -> that.entityIterable.toHashSet().let { other -> entities.filter { it in other } } }

fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> = derive { (it + that.entityIterable).distinct() }

/** The distinct non-null values of a link over the query. */
@Suppress("UNCHECKED_CAST")
fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(field: KProperty1<S, T?>): XdQuery<T> {
    val query = this
    return XdQueryImpl({ XdModel.typeOf(field.returnType.classifier as KClass<*>) as XdEntityType<T> }) {
        query.entityIterable.mapNotNull { field.get(query.wrap(it))?.entity }.distinct()
    }
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }
