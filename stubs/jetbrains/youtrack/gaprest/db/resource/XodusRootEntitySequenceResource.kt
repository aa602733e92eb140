// Stand-in for the REST framework's root resource over all entities of one store type.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.SecurityFilter
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import kotlinx.dnq.XdEntity
import javax.ws.rs.NotFoundException

// The store provider is not used: the entities are read in the caller's transaction.
open class XodusRootEntitySequenceResource<R : DatabaseEntity, X : XdEntity>(
        @Suppress("UNUSED_PARAMETER") storeProvider: Any,
        val typeMapping: SimpleTypeMapping<R, X>,
        override val securityFilter: SecurityFilter) : SequenceGetter<DatabaseEntity> {

    override fun getAll(): Sequence<DatabaseEntity> = typeMapping.entityType.all().entityIterable.asSequence().map { typeMapping.wrap(it) }

    open fun assertUpdateAccess() {}

    override fun element(id: String): Any = getElementResource(typeMapping.wrap(
            typeMapping.entityType.all().entityIterable.firstOrNull { it.toIdString() == id } ?: throw NotFoundException("No element $id")))

    override fun getElementResource(element: DatabaseEntity): Any = object : EntityGetter<DatabaseEntity>, EntityUpdater<DatabaseEntity> {
        override val securityFilter get() = this@XodusRootEntitySequenceResource.securityFilter

        override fun getBaseType() = typeMapping.cls.kotlin

        override fun doGet() = element

        override fun doApply(entity: DatabaseEntity): DatabaseEntity {
            assertUpdateAccess()
            return super.doApply(entity)
        }
    }
}
