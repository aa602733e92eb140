// Stand-in for the REST framework's singleton resource: GET and update of one store entity.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val type: KClass<T>) : EntityGetter<T>, EntityUpdater<T> {
    abstract fun getValue(): TransientEntity

    override fun getBaseType() = type

    override fun doGet(): T = type.createInstance().also { it.boundEntity = getValue() }
}
