// Stand-in for the REST framework's core types: entities, resources, the permission checks of entities.
package jetbrains.gap.resource

interface Entity

interface Resource<T : Entity>

interface Secured {
    fun canAccess(): Boolean
    fun canUpdate(): Boolean
}

interface SecurityFilter {
    fun canRead(entity: Any?): Boolean
    fun canUpdate(entity: Any?): Boolean
}

val defaultSecurityFilter: SecurityFilter = object : SecurityFilter {
    override fun canRead(entity: Any?) = (entity as? Secured)?.canAccess() ?: true
    override fun canUpdate(entity: Any?) = (entity as? Secured)?.canUpdate() ?: true
}
