// Stand-in for the REST framework's resource components: list, get and update with their default behaviour.
// No HTTP routing: the host calls the annotated entry points directly, inside a store transaction.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.RestJson
import jetbrains.gap.resource.SecurityFilter
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass

interface SequenceGetter<T> {
    val securityFilter: SecurityFilter get() = defaultSecurityFilter

    fun getAll(): Sequence<T>

    fun getElementResource(element: T): Any

    // Elements the caller may not read are left out.
    @GET
    fun list(): List<T> = getAll().filter { securityFilter.canRead(it) }.toList()

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
            getElementResource(getAll().firstOrNull { RestJson.idOf(it) == id } ?: throw NotFoundException("No element $id"))
}

interface EntityGetter<T : Any> {
    val securityFilter: SecurityFilter get() = defaultSecurityFilter

    fun getBaseType(): KClass<out T>

    fun doGet(): T

    @GET
    fun get(): T = doGet().also { if (!securityFilter.canRead(it)) throw ForbiddenException() }
}

interface EntityUpdater<T : Any> {
    // The entity to send back: the getter's entity updated from the parsed one, or the parsed one itself.
    fun doApply(entity: T): T {
        @Suppress("UNCHECKED_CAST")
        val target = (this as? EntityGetter<T>)?.doGet() ?: return entity
        if (target is DatabaseEntity) target.updateFrom(entity as Entity) else RestJson.copy(entity, target)
        return target
    }

    // Parses the body into a new instance of the getter's base type; 403 when the entity may not be updated.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun update(body: String): T {
        val getter = this as EntityGetter<T>
        if (!getter.securityFilter.canUpdate(getter.doGet())) throw ForbiddenException()
        return doApply(RestJson.parse(body, getter.getBaseType()))
    }
}
