// Stand-in for the persistence library's typed entity layer: entities, entity types and their registry.
package kotlinx.dnq

import jetbrains.exodus.database.EntityModel
import jetbrains.exodus.database.InMemoryEntityStore
import jetbrains.exodus.database.StoreEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.extensionReceiverParameter
import kotlin.reflect.full.instanceParameter

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    val isRemoved: Boolean get() = entity.isRemoved

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()

    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}

interface StoreContainer {
    val store: InMemoryEntityStore
}

/** The type of an entity class: its companion object, registered by name when created. */
abstract class XdEntityType<T : XdEntity>(val entityType: String, private val storeContainer: StoreContainer) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> = (javaClass.enclosingClass
        ?: throw IllegalStateException("Entity type $entityType must be the companion object of its entity class")) as Class<T>

    private val constructor: Constructor<T>? =
        if (Modifier.isAbstract(entityClass.modifiers)) null
        else entityClass.getDeclaredConstructor(Entity::class.java).also { it.isAccessible = true }

    init {
        XdModel.register(this)
    }

    val store: InMemoryEntityStore get() = storeContainer.store

    fun all(): XdQuery<T> = XdQueryImpl({ this }) { store.entities(EntityModel.subTypes(entityType)) }

    /** The wrapper of the entity's own (registered) class, this type's class otherwise. */
    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T {
        val type = XdModel[entity.type]?.takeIf { entityClass.isAssignableFrom(it.entityClass) } ?: this
        return type.wrapExact(entity) as T
    }

    internal fun wrapExact(entity: Entity): T =
        constructor?.newInstance(entity) ?: throw IllegalStateException("Entity type $entityType is abstract, ${entity.type} is not registered")
}

open class XdNaturalEntityType<T : XdEntity>(entityType: String, storeContainer: StoreContainer) : XdEntityType<T>(entityType, storeContainer) {
    fun new(init: T.() -> Unit = {}): T = wrap(store.newEntity(entityType)).apply(init)
}

abstract class XdEnumEntity(entity: Entity) : XdEntity(entity)

/** One entity per constant, created on first read in a transaction of its own and found by name afterwards. */
open class XdEnumEntityType<T : XdEnumEntity>(entityType: String, storeContainer: StoreContainer) : XdEntityType<T>(entityType, storeContainer) {
    fun enumField(init: T.() -> Unit = {}): ReadOnlyProperty<XdEnumEntityType<T>, T> =
        ReadOnlyProperty { _, property -> constant(property.name, init) }

    private fun find(name: String) = store.entities(setOf(entityType)).firstOrNull { it.getProperty(ENUM_CONST_NAME) == name }

    private fun constant(name: String, init: T.() -> Unit): T = wrap(find(name) ?: synchronized(this) {
        store.systemTransaction {
            find(name) ?: store.newEntity(entityType).also {
                it.setProperty(ENUM_CONST_NAME, name)
                wrap(it).init()
            }
        }
    })

    companion object {
        const val ENUM_CONST_NAME = "__ENUM_CONST_NAME__"
    }
}

/** Registry of entity types by name, and the current store. */
object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    @Volatile
    private var currentStore = InMemoryEntityStore()

    @JvmStatic
    val store: InMemoryEntityStore get() = currentStore

    /** Replaces the store by an empty one (entities, transactions and listeners of the old one are gone). */
    @JvmStatic
    fun resetStore(): InMemoryEntityStore = InMemoryEntityStore().also { currentStore = it }

    /** Types also register themselves when their companion is created; naming them here forces that. */
    fun register(vararg types: XdEntityType<*>) {
        for (type in types) {
            if (this.types.put(type.entityType, type) === type) continue
            val superType = type.entityClass.superclass?.kotlin?.companionObjectInstance as? XdEntityType<*>
            EntityModel.registerType(type.entityType, superType?.entityType)
        }
    }

    operator fun get(entityType: String): XdEntityType<*>? = types[entityType]

    fun toXd(entity: Entity): XdEntity =
        (types[entity.type] ?: throw IllegalStateException("Entity type ${entity.type} is not registered")).wrapExact(entity)

    fun typeOf(kClass: KClass<*>): XdEntityType<*> = kClass.companionObjectInstance as? XdEntityType<*>
        ?: throw IllegalArgumentException("$kClass has no entity type companion")

    /** The entity type of the class declaring [property]. */
    fun ownerTypeOf(property: KProperty1<*, *>): XdEntityType<*> =
        typeOf((property.instanceParameter ?: property.extensionReceiverParameter)!!.type.classifier as KClass<*>)

    fun <T : XdEntity> changeOf(entity: T): Pair<XdEntity?, XdEntity>? =
        (entity.entity as? StoreEntity)?.let { it.store.changeOf(it) }
            ?.let { (old, current) -> old?.let { toXd(it) } to toXd(current) }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.toXd(this) as T
