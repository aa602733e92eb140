// Stand-in for the persistence library's property and link delegates of entity classes.
package kotlinx.dnq

import jetbrains.exodus.database.EntityModel
import jetbrains.exodus.database.LinkMeta
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.link.OnDeletePolicy.FAIL
import kotlinx.dnq.query.XdLinkQuery
import kotlinx.dnq.query.XdMutableQuery
import org.joda.time.DateTime
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

private class PropertyDelegate<R : XdEntity, V>(
    private val dbName: String?,
    private val unique: Boolean,
    private val read: (Comparable<*>?) -> V?,
    private val write: (V) -> Comparable<*>?,
    private val default: (String) -> V
) : ReadWriteProperty<R, V> {
    override fun getValue(thisRef: R, property: KProperty<*>): V =
        read(thisRef.entity.getProperty(dbName ?: property.name)) ?: default("${thisRef.entity.type}.${property.name}")

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        val name = dbName ?: property.name
        if (unique) EntityModel.registerUnique(thisRef.entity.type, name)
        thisRef.entity.setProperty(name, write(value))
    }
}

private fun unset(name: String): Nothing = throw IllegalStateException("Required property $name is not set")

fun <R : XdEntity> xdStringProp(dbName: String? = null, unique: Boolean = false): ReadWriteProperty<R, String?> =
    PropertyDelegate(dbName, unique, { it as String? }, { it }, { _ -> null })

fun <R : XdEntity> xdRequiredStringProp(dbName: String? = null, unique: Boolean = false): ReadWriteProperty<R, String> =
    PropertyDelegate(dbName, unique, { it as String? }, { it }, ::unset)

fun <R : XdEntity> xdBooleanProp(dbName: String? = null): ReadWriteProperty<R, Boolean> =
    PropertyDelegate(dbName, false, { it as Boolean? }, { it }, { _ -> false })

fun <R : XdEntity> xdIntProp(dbName: String? = null): ReadWriteProperty<R, Int> =
    PropertyDelegate(dbName, false, { it as Int? }, { it }, { _ -> 0 })

fun <R : XdEntity> xdLongProp(dbName: String? = null): ReadWriteProperty<R, Long> =
    PropertyDelegate(dbName, false, { it as Long? }, { it }, { _ -> 0L })

/** Stored as epoch milliseconds. */
fun <R : XdEntity> xdDateTimeProp(dbName: String? = null): ReadWriteProperty<R, DateTime?> =
    PropertyDelegate(dbName, false, { (it as Long?)?.let(::DateTime) }, { it?.millis }, { _ -> null })

fun <R : XdEntity> xdRequiredDateTimeProp(dbName: String? = null): ReadWriteProperty<R, DateTime> =
    PropertyDelegate(dbName, false, { (it as Long?)?.let(::DateTime) }, { it.millis }, ::unset)

private class LinkSpec(
    val dbName: String?,
    val single: Boolean,
    val required: Boolean,
    val opposite: String?,
    val oppositeSingle: Boolean,
    val onDelete: OnDeletePolicy,
    val onTargetDelete: OnDeletePolicy,
    val oppositeOnDelete: OnDeletePolicy = FAIL,
    val oppositeOnTargetDelete: OnDeletePolicy = FAIL,
    val targetType: () -> XdEntityType<*>
) {
    fun name(property: KProperty<*>) = dbName ?: property.name

    /** The link's metadata, registered (with its opposite end) on first use. */
    fun meta(owner: XdEntity, property: KProperty<*>): LinkMeta {
        val name = name(property)
        EntityModel.link(owner.entity.type, name)?.let { return it }
        val meta = EntityModel.registerLink(LinkMeta(owner.entity.type, name, single, opposite, oppositeSingle, onDelete, onTargetDelete))
        if (opposite != null) {
            EntityModel.registerLink(LinkMeta(targetType().entityType, opposite, oppositeSingle, name, single, oppositeOnDelete, oppositeOnTargetDelete))
        }
        return meta
    }
}

private class ToOneLink<R : XdEntity, T : XdEntity?>(private val spec: LinkSpec) : ReadWriteProperty<R, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T {
        val target = thisRef.entity.getLink(spec.name(property))
        check(target != null || !spec.required) { "Required link ${thisRef.entity.type}.${property.name} is not set" }
        return target?.toXd<XdEntity>() as T
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        EntityModel.link(thisRef.entity, spec.meta(thisRef, property), value?.entity)
    }
}

private class ToManyLink<R : XdEntity, T : XdEntity>(private val spec: LinkSpec) : ReadOnlyProperty<R, XdMutableQuery<T>> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> =
        XdLinkQuery(thisRef, spec.name(property), { spec.meta(thisRef, property) }, spec.targetType as () -> XdEntityType<T>)
}

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL,
    onTargetDelete: OnDeletePolicy = FAIL
): ReadWriteProperty<R, T> =
    ToOneLink(LinkSpec(dbPropertyName, true, true, dbOppositePropertyName, false, onDelete, onTargetDelete) { entityType })

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL,
    onTargetDelete: OnDeletePolicy = FAIL
): ReadWriteProperty<R, T?> =
    ToOneLink(LinkSpec(dbPropertyName, true, false, dbOppositePropertyName, false, onDelete, onTargetDelete) { entityType })

/** Many-valued link; with [dbOppositePropertyName] the targets get the opposite (many-valued) link back. */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>,
    dbPropertyName: String? = null,
    dbOppositePropertyName: String? = null,
    onDelete: OnDeletePolicy = FAIL,
    onTargetDelete: OnDeletePolicy = FAIL
): ReadOnlyProperty<R, XdMutableQuery<T>> =
    ToManyLink(LinkSpec(dbPropertyName, false, false, dbOppositePropertyName, false, onDelete, onTargetDelete) { entityType })

/** Many-to-many link whose other end is [oppositeLink] (give one of the two ends an explicit type). */
fun <R : XdEntity, T : XdEntity> xdLink0_N(
    oppositeLink: KProperty1<T, XdMutableQuery<R>>,
    onDelete: OnDeletePolicy = FAIL,
    onTargetDelete: OnDeletePolicy = FAIL
): ReadOnlyProperty<R, XdMutableQuery<T>> =
    ToManyLink(LinkSpec(null, false, false, oppositeLink.name, false, onDelete, onTargetDelete) { XdModel.ownerTypeOf(oppositeLink) })

/** Children are deleted with their parent; a deleted child leaves the collection. */
fun <R : XdEntity, C : XdEntity> xdChildren0_N(oppositeLink: KProperty1<C, R>): ReadOnlyProperty<R, XdMutableQuery<C>> =
    ToManyLink(LinkSpec(null, false, false, oppositeLink.name, true, CASCADE, CLEAR, FAIL, CASCADE) { XdModel.ownerTypeOf(oppositeLink) })

fun <R : XdEntity, P : XdEntity> xdParent(oppositeLink: KProperty1<P, XdMutableQuery<R>>): ReadWriteProperty<R, P> =
    ToOneLink(LinkSpec(null, true, true, oppositeLink.name, false, FAIL, CASCADE, CASCADE, CLEAR) { XdModel.ownerTypeOf(oppositeLink) })
