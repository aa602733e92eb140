// Stand-in for the REST framework's field delegates: the JSON fields of REST entities.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import org.joda.time.DateTime
import org.joda.time.ReadableInstant
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

// A plain REST object: its fields keep their values in the instance.
open class DelegateProvider<T> : Entity

// Common base of the field delegates; `parsed` holds a value set by the request parser or kept in the instance.
abstract class Field {
    internal var parsed: Any? = null
    internal var isParsed = false
    internal open val isWritable get() = true
}

// string(), long(), boolean(): in a bound DatabaseEntity the member of the same name of its xdEntity.
class ValueField<T>(private val convert: (Any?) -> T) : Field(), ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            convert(if (isParsed || thisRef !is DatabaseEntity) parsed else thisRef.xdEntity.readMember(property.name))

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (thisRef is DatabaseEntity && thisRef.boundEntity != null) {
            thisRef.xdEntity.writeMember(property.name, value)
        } else {
            parsed = value
            isParsed = true
        }
    }
}

class ReadOnlyField<T>(private val getter: () -> T) : Field(), ReadOnlyProperty<Any?, T> {
    override val isWritable get() = false
    override fun getValue(thisRef: Any?, property: KProperty<*>) = getter()
}

abstract class PropertyDelegate<T>(val meta: PropertyMetaData) : Field() {
    abstract operator fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T
    abstract operator fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: T)
}

class PropertyMetaData(val name: String, val type: KClass<*>?)

fun string(): ReadWriteProperty<Any?, String?> = ValueField { it?.toString() }

fun long(): ReadWriteProperty<Any?, Long?> = ValueField {
    when (it) {
        is ReadableInstant -> it.millis
        is Number -> it.toLong()
        else -> null
    }
}

fun boolean(): ReadWriteProperty<Any?, Boolean> = ValueField { it == true }

fun <T> readOnlyDelegate(getter: () -> T): ReadOnlyProperty<Any?, T> = ReadOnlyField(getter)

private fun Any.member(name: String) = this::class.memberProperties.firstOrNull { it.name == name }?.also { it.isAccessible = true }

private fun Any.readMember(name: String) = member(name)?.getter?.call(this)

// Members without a setter (computed ones) are left alone.
private fun Any.writeMember(name: String, value: Any?) {
    val p = member(name) as? KMutableProperty1<*, *> ?: return
    val type = (p.returnType.classifier as? KClass<*>)?.java
    p.setter.call(this, if (value is Number && type != null && type.isAssignableFrom(DateTime::class.java)) DateTime(value.toLong()) else value)
}
