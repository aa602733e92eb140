// Stand-in for the persistence library's transient entity store: in memory, one transaction per thread.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.EnvironmentConfig
import jetbrains.exodus.env.ReadonlyTransactionException
import kotlinx.dnq.link.OnDeletePolicy
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class EntityData(
    val id: PersistentEntityId,
    val type: String,
    val props: HashMap<String, Comparable<*>> = HashMap(),
    val links: HashMap<String, LinkedHashSet<EntityId>> = HashMap(),
    var removed: Boolean = false
) {
    fun copy() = EntityData(id, type, HashMap(props), HashMap(links.mapValues { LinkedHashSet(it.value) }), removed)

    fun sameAs(other: EntityData) = removed == other.removed && props == other.props &&
            links.filterValues { it.isNotEmpty() } == other.links.filterValues { it.isNotEmpty() }
}

/** How a link behaves: cardinality, opposite end (kept in step), delete policies. */
data class LinkMeta(
    val ownerType: String,
    val name: String,
    val single: Boolean,
    val opposite: String? = null,
    val oppositeSingle: Boolean = false,
    val onDelete: OnDeletePolicy = OnDeletePolicy.FAIL,
    val onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
)

/** Store-independent metadata: type hierarchy, links, unique properties. */
object EntityModel {
    private val superTypes = ConcurrentHashMap<String, String>()
    private val knownTypes = ConcurrentHashMap.newKeySet<String>()
    private val links = ConcurrentHashMap<String, LinkMeta>()
    private val uniqueProps = ConcurrentHashMap<String, MutableSet<String>>()

    fun registerType(type: String, superType: String?) {
        knownTypes += type
        if (superType != null) superTypes[type] = superType
    }

    /** The type itself first, then its super types. */
    fun superChain(type: String): List<String> = generateSequence(type) { superTypes[it] }.toList()

    fun subTypes(type: String): Set<String> = (knownTypes.filter { type in superChain(it) } + type).toSet()

    fun link(type: String, name: String): LinkMeta? = superChain(type).firstNotNullOfOrNull { links["$it/$name"] }

    fun registerLink(meta: LinkMeta): LinkMeta = links.putIfAbsent("${meta.ownerType}/${meta.name}", meta) ?: meta

    fun registerUnique(type: String, property: String) {
        uniqueProps.computeIfAbsent(superChain(type).last()) { ConcurrentHashMap.newKeySet() } += property
    }

    /** Unique properties that apply to the type, with the root type that scopes them. */
    fun uniqueFor(type: String): List<Pair<String, String>> =
        superChain(type).last().let { root -> uniqueProps[root].orEmpty().map { root to it } }

    /** Links [target] to [owner], keeping the opposite end in step. */
    fun link(owner: Entity, meta: LinkMeta, target: Entity?) {
        if (meta.single) {
            val old = owner.getLink(meta.name)
            if (old == target) return
            if (old != null) unlink(owner, meta, old)
        }
        if (target == null) return
        if (meta.single) owner.setLink(meta.name, target) else owner.addLink(meta.name, target)
        val opposite = meta.opposite ?: return
        if (meta.oppositeSingle) {
            target.getLink(opposite)?.takeIf { it != owner }?.deleteLink(meta.name, target)
            target.setLink(opposite, owner)
        } else {
            target.addLink(opposite, owner)
        }
    }

    fun unlink(owner: Entity, meta: LinkMeta, target: Entity) {
        owner.deleteLink(meta.name, target)
        meta.opposite?.let { target.deleteLink(it, owner) }
    }
}

/**
 * Keeps nothing on disk and reports itself open at all times, whereas an Xodus environment writes
 * its data to a log on disk and reports itself closed once it has been closed.
 */
class InMemoryEnvironment : Environment {
    private val config = EnvironmentConfig()

    override fun isOpen() = true

    override fun getEnvironmentConfig() = config
}

private class Registration(val entityType: String, val key: Any, val listener: EntityAdapter<Entity>)

private enum class Change { ADDED, UPDATED, REMOVED }

private class Event(val change: Change, val type: String, val old: Entity?, val current: Entity)

class StoreSession internal constructor(private val store: InMemoryEntityStore, override val isReadonly: Boolean) : TransientStoreSession {
    internal val changed = LinkedHashMap<EntityId, EntityData>()

    /** State at the last flush of every changed entity; null for one created since. */
    internal val originals = HashMap<EntityId, EntityData?>()

    /** The originals of the flush whose listeners are running. */
    internal var flushed: Map<EntityId, EntityData?> = emptyMap()

    /** Single links with the FAIL policy whose target was deleted: an error at flush unless fixed. */
    internal val dangling = ArrayList<Pair<EntityId, String>>()

    override fun find(entityType: String, propertyName: String, value: Comparable<*>): Iterable<Entity> =
        store.entities(EntityModel.subTypes(entityType)).filter { it.getProperty(propertyName) == value }

    override fun hasChanges() = changed.any { (id, data) -> originals[id]?.let { !data.sameAs(it) } ?: !data.removed }

    override fun flush() = store.flush(this)

    override fun revert() {
        changed.clear()
        originals.clear()
        dangling.clear()
    }
}

/**
 * Committed entities live only in these maps and are gone when the process ends, unlike an Xodus
 * entity store, which keeps them in its environment on disk.
 */
class InMemoryEntityStore : TransientEntityStore {
    private val byType = ConcurrentHashMap<String, ConcurrentSkipListMap<EntityId, EntityData>>()
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = CopyOnWriteArrayList<String>()
    private val sequence = AtomicLong()
    private val current = ThreadLocal<StoreSession?>()
    private val listeners = CopyOnWriteArrayList<Registration>()
    private val logger = LoggerFactory.getLogger(InMemoryEntityStore::class.java)

    val environment = InMemoryEnvironment()

    override val threadSession: StoreSession? get() = current.get()

    override fun <T> transactional(block: (TransientStoreSession) -> T): T = transactional(false, block)

    /** Joins the thread's transaction if there is one; otherwise commits at the end, or reverts on an exception. */
    fun <T> transactional(readonly: Boolean, block: (TransientStoreSession) -> T): T {
        current.get()?.let { return block(it) }
        return inNewSession(readonly || environment.environmentConfig.envIsReadonly, block)
    }

    /** Runs [block] in a transaction of its own, whatever the thread has open (initial data: singletons, enums). */
    fun <T> systemTransaction(block: (TransientStoreSession) -> T): T {
        val outer = current.get()
        try {
            return inNewSession(false, block)
        } finally {
            current.set(outer)
        }
    }

    private fun <T> inNewSession(readonly: Boolean, block: (TransientStoreSession) -> T): T {
        val session = StoreSession(this, readonly)
        current.set(session)
        try {
            val result = block(session)
            flush(session)
            return result
        } catch (e: Throwable) {
            session.revert()
            throw e
        } finally {
            current.remove()
        }
    }

    fun session(): StoreSession = current.get() ?: throw IllegalStateException("No transaction is open in this thread")

    override fun deleteEntityTypeRefactoring(entityType: String) {
        entities(setOf(entityType)).forEach { it.delete() }
    }

    fun addListener(entityType: String, listener: EntityAdapter<Entity>, key: Any = listener) {
        synchronized(listeners) {
            if (listeners.none { it.entityType == entityType && it.key === key }) listeners += Registration(entityType, key, listener)
        }
    }

    fun removeListener(entityType: String, key: Any) {
        listeners.removeIf { it.entityType == entityType && it.key === key }
    }

    private fun typeId(type: String): Int = typeIds[type] ?: synchronized(typeNames) {
        typeIds.getOrPut(type) { typeNames += type; typeNames.size - 1 }
    }

    internal fun handle(id: EntityId) = StoreEntity(this, id as PersistentEntityId, typeNames[id.typeId])

    private fun committed(id: EntityId): EntityData? = typeNames.getOrNull(id.typeId)?.let { byType[it]?.get(id) }

    /**
     * Unchanged entities are read from the live committed maps, so a transaction sees what other
     * threads commit after it began, whereas an Xodus transaction reads the database as it was
     * when the transaction started.
     */
    internal fun read(id: EntityId): EntityData? = (current.get()?.changed?.get(id) ?: committed(id))?.takeUnless { it.removed }

    internal fun write(id: EntityId): EntityData {
        val session = session()
        if (session.isReadonly) throw ReadonlyTransactionException()
        val data = session.changed.getOrPut(id) {
            val committed = committed(id) ?: throw IllegalStateException("Entity $id does not exist")
            session.originals.putIfAbsent(id, committed)
            committed.copy()
        }
        check(!data.removed) { "Entity $id is removed" }
        return data
    }

    fun newEntity(type: String): Entity {
        val session = session()
        if (session.isReadonly) throw ReadonlyTransactionException()
        // Local ids come from one counter shared by all types and start at 1, while Xodus gives
        // each entity type its own sequence of local ids.
        val id = PersistentEntityId(typeId(type), sequence.incrementAndGet())
        session.changed[id] = EntityData(id, type)
        session.originals[id] = null
        return StoreEntity(this, id, type)
    }

    fun findById(id: String): Entity? = PersistentEntityId.parse(id)?.let { read(it) }?.let { StoreEntity(this, it.id, it.type) }

    /** Live entities of the given types (all types for null) as the thread's transaction sees them, oldest first. */
    fun entities(types: Collection<String>?): List<Entity> {
        val session = current.get()
        val result = ArrayList<EntityData>()
        (if (types == null) byType.values else types.mapNotNull { byType[it] }).forEach { map ->
            map.values.forEach { if (session == null || it.id !in session.changed) result += it }
        }
        session?.changed?.values?.forEach { if (types == null || it.type in types) result += it }
        return result.filter { !it.removed }.sortedBy { it.id }.map { StoreEntity(this, it.id, it.type) }
    }

    /** Java-friendly form: "" means every type. */
    fun entitiesOfType(type: String): List<Entity> = entities(EntityModel.subTypes(type))

    /** For a changed entity: its state at the last flush (null when created since) and its current state; null when unchanged. */
    fun changeOf(entity: Entity): Pair<Entity?, Entity>? {
        entity as StoreEntity
        if (entity.snapshot != null) return entity to handle(entity.eid)
        val session = current.get() ?: return null
        val originals = when {
            session.originals.containsKey(entity.eid) -> session.originals
            session.flushed.containsKey(entity.eid) -> session.flushed
            else -> return null
        }
        return originals[entity.eid]?.let { StoreEntity(this, it.id, it.type, it) } to entity
    }

    internal fun delete(id: EntityId): Boolean {
        val session = session()
        read(id) ?: return false
        val data = write(id)
        data.removed = true
        for ((name, targets) in data.links.entries.toList()) {
            val meta = EntityModel.link(data.type, name)
            for (target in targets.toList()) {
                if (meta?.onDelete == OnDeletePolicy.CASCADE) {
                    delete(target)
                } else if (meta?.opposite != null && read(target)?.links?.get(meta.opposite)?.contains(id) == true) {
                    write(target).links[meta.opposite]?.remove(id)
                }
            }
        }
        for (owner in entities(null)) {
            val ownerData = read(owner.id) ?: continue
            for ((name, targets) in ownerData.links.entries.toList()) {
                if (id !in targets || read(owner.id) == null) continue
                val meta = EntityModel.link(ownerData.type, name)
                when {
                    meta?.onTargetDelete == OnDeletePolicy.CASCADE -> delete(owner.id)
                    meta != null && meta.single && meta.onTargetDelete == OnDeletePolicy.FAIL -> session.dangling += owner.id to name
                    else -> write(owner.id).links[name]?.remove(id)
                }
            }
        }
        return true
    }

    internal fun flush(session: StoreSession) {
        var rounds = 0
        while (session.changed.isNotEmpty()) {
            check(++rounds <= 20) { "Entity listeners keep changing entities" }
            val fired = HashSet<EntityId>()
            while (true) {
                val pending = session.changed.keys.filter { it !in fired }
                if (pending.isEmpty()) break
                fired += pending
                fire(events(session, pending), true)
            }
            validate(session)
            val events = events(session, session.changed.keys.toList())
            synchronized(byType) {
                for (data in session.changed.values) {
                    val map = byType.getOrPut(data.type) { ConcurrentSkipListMap() }
                    if (data.removed) map.remove(data.id) else map[data.id] = data
                }
            }
            session.flushed = HashMap(session.originals)
            session.revert()
            try {
                fire(events, false)
            } finally {
                session.flushed = emptyMap()
            }
        }
    }

    private fun validate(session: StoreSession) {
        for ((ownerId, name) in session.dangling) {
            val owner = read(ownerId) ?: continue
            if (owner.links[name].orEmpty().any { read(it) == null }) {
                throw ConstraintsValidationException("${owner.type}.$name still points to a deleted entity")
            }
        }
        for (data in session.changed.values) {
            if (data.removed) continue
            for ((root, property) in EntityModel.uniqueFor(data.type)) {
                val value = data.props[property] ?: continue
                if (entities(EntityModel.subTypes(root)).any { it.id != data.id && it.getProperty(property) == value }) {
                    throw ConstraintsValidationException("$root.$property must be unique: '$value' is already used")
                }
            }
        }
    }

    private fun events(session: StoreSession, ids: List<EntityId>): List<Event> = ids.mapNotNull { id ->
        val data = session.changed[id] ?: return@mapNotNull null
        val original = session.originals[id]
        val current = StoreEntity(this, data.id, data.type)
        when {
            original == null -> if (data.removed) null else Event(Change.ADDED, data.type, null, current)
            data.removed -> Event(Change.REMOVED, data.type, null, StoreEntity(this, data.id, data.type, data))
            data.sameAs(original) -> null
            else -> Event(Change.UPDATED, data.type, StoreEntity(this, data.id, data.type, original), current)
        }
    }

    private fun fire(events: List<Event>, beforeConstraints: Boolean) {
        if (events.isEmpty() || listeners.isEmpty()) return
        for (event in events) {
            val types = EntityModel.superChain(event.type)
            for (registration in listeners) {
                if (registration.entityType !in types) continue
                val listener = registration.listener
                if (beforeConstraints) {
                    when (event.change) {
                        Change.ADDED -> listener.addedSyncBeforeConstraints(event.current)
                        Change.UPDATED -> listener.updatedSyncBeforeConstraints(event.old, event.current)
                        Change.REMOVED -> listener.removedSyncBeforeConstraints(event.current)
                    }
                } else {
                    try {
                        when (event.change) {
                            Change.ADDED -> listener.addedSync(event.current)
                            Change.UPDATED -> listener.updatedSync(event.old, event.current)
                            Change.REMOVED -> listener.removedSync(event.current)
                        }
                    } catch (e: Exception) {
                        logger.error("Entity listener failed on ${event.change} of ${event.current}", e)
                    }
                }
            }
        }
    }
}

/** An entity of the store; with a snapshot it is the read-only view of an earlier state. */
class StoreEntity internal constructor(
    internal val store: InMemoryEntityStore,
    internal val eid: PersistentEntityId,
    private val typeName: String,
    internal val snapshot: EntityData? = null
) : TransientEntity {
    private fun data(): EntityData? = snapshot ?: store.read(eid)

    private fun mutable(): EntityData {
        check(snapshot == null) { "The earlier state of $this is read-only" }
        return store.write(eid)
    }

    override fun getId(): EntityId = eid

    override fun getType() = typeName

    override fun toIdString() = eid.toString()

    override fun isRemoved() = data()?.removed ?: true

    override fun delete(): Boolean {
        check(snapshot == null) { "The earlier state of $this is read-only" }
        return store.delete(eid)
    }

    override fun getProperty(name: String): Comparable<*>? = data()?.props?.get(name)

    override fun setProperty(name: String, value: Comparable<*>?): Boolean {
        if (getProperty(name) == value) return false
        val props = mutable().props
        if (value == null) props.remove(name) else props[name] = value
        return true
    }

    override fun getLink(name: String): Entity? = getLinks(name).firstOrNull()

    override fun getLinks(name: String): List<Entity> = data()?.links?.get(name).orEmpty().mapNotNull { id ->
        if (snapshot != null || store.read(id) != null) store.handle(id) else null
    }

    override fun setLink(name: String, target: Entity?): Boolean {
        val links = mutable().links
        if (target == null) return links.remove(name)?.isNotEmpty() ?: false
        links[name] = linkedSetOf(target.id)
        return true
    }

    override fun addLink(name: String, target: Entity) = mutable().links.getOrPut(name) { LinkedHashSet() }.add(target.id)

    override fun deleteLink(name: String, target: Entity): Boolean {
        if (data()?.links?.get(name)?.contains(target.id) != true) return false
        return mutable().links[name]?.remove(target.id) ?: false
    }

    override fun equals(other: Any?) = other is StoreEntity && other.eid == eid

    override fun hashCode() = eid.hashCode()

    override fun toString() = "$typeName[$eid]"
}
