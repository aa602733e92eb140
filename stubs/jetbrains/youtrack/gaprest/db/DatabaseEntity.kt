// Stand-in for the REST framework's store-backed entity: a REST view of one store entity.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.RestJson
import kotlinx.dnq.XdEntity

abstract class DatabaseEntity : Entity {
    // The wrapped store entity (set by the type mapping and the singleton resource); null in a parsed request body.
    var boundEntity: jetbrains.exodus.entitystore.Entity? = null

    abstract val xdEntity: XdEntity

    // Copies the fields the parser set on `that` into this entity, i.e. into xdEntity.
    open fun updateFrom(that: Entity) = RestJson.copy(that, this)
}
