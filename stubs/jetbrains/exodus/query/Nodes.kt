// Stand-in for the persistence library's query tree nodes, evaluated in memory on each entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean

    open fun select(entities: List<Entity>): List<Entity> = entities.filter { matches(it) }
}

class PropertyEqual(private val name: String, private val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class PropertyNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) != null
}

class UnaryNot(private val child: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !child.matches(entity)
}

/** Exactly the given entities, in their order, as far as the source holds them. */
class IterableDecorator(private val iterable: Iterable<Entity>) : NodeBase() {
    override fun matches(entity: Entity) = entity in iterable

    override fun select(entities: List<Entity>): List<Entity> {
        val source = entities.toHashSet()
        return iterable.filter { it in source }.distinct()
    }
}
