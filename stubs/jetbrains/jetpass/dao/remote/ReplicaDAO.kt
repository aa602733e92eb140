// Stand-in for the Hub client library's DAOs: the local copy of one Hub collection; writes go to Hub, then the copy is reloaded.
package jetbrains.jetpass.dao.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.client.HubJson
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.dao.api.*
import jetbrains.jetpass.dao.remote.api.RemoteAPI
import jetbrains.jetpass.rest.dto.*
import mu.KLogging

/** Maps Hub's answers to the DAO exceptions: 404 unknown id, 409 duplicate, no answer at all. */
internal fun <R> hubCall(what: String, block: () -> R): R = try {
    block()
} catch (e: WebApplicationException) {
    when (e.response.status) {
        404 -> throw ItemNotFoundException("$what: ${e.message}", e)
        409 -> throw NotUniqueFieldException("$what: ${e.message}", e)
        else -> throw e
    }
} catch (e: ProcessingException) {
    throw DataAccessException("$what: ${e.message}", e)
}

/** Hub's collection [path] of [type] items; [api] reloads the collections a write or an event touches. */
open class ReplicaDAO<T : IdItem, J : T>(
    protected val api: RemoteAPI,
    val path: String,
    private val type: Class<J>,
    private val nameOf: (J) -> String? = { null }
) : DAO<T> {
    companion object : KLogging()

    protected val hub: BaseAccountsClient get() = api.accountsClient
    protected val items = ConcurrentHashMap<String, J>()
    private val listeners = CopyOnWriteArrayList<Listener<T>>()

    override fun get(id: String?): T? = id?.let { items[it] }

    override fun getAllItems(): Iterable<T> = items.values.toList()

    override fun getByName(name: String): List<T> = items.values.filter { nameOf(it) == name }

    override fun addListener(listener: Listener<T>) {
        listeners += listener
    }

    override fun create(item: IdItem): T {
        val created = write("create in $path") { hub.call("POST", path, null, body(item), type) }
        return items[created.id] ?: created
    }

    override fun update(id: String?, item: IdItem) {
        val target = id ?: item.id ?: throw ItemNotFoundException("No id to update in $path")
        write("update $path/$target") { hub.call("POST", "$path/$target", null, body(item)) }
    }

    override fun delete(id: String) {
        write("delete $path/$id") { hub.call("DELETE", "$path/$id", null, null) }
    }

    /** The JSON Hub gets for a write: the non-null fields of [item]. */
    protected fun body(item: IdItem): ObjectNode = HubJson.MAPPER.valueToTree(item)

    protected fun <R> write(what: String, call: () -> R): R = hubCall(what, call).also { api.written(path) }

    protected open val listParams: Map<String, Any>? get() = null

    /** Replaces the copy with every item Hub lists now. */
    fun reload() {
        val fresh = hubCall("list $path") { HubJson.list(hub.call("GET", path, listParams, null)["items"], type) }.onEach(::complete).associateBy { it.id }
        items.keys.retainAll(fresh.keys)
        items.putAll(fresh)
    }

    /** Lists the callers iterate without a null check are never null in the replica. */
    protected open fun complete(item: J) {
        (item as? IdItemJSON)?.run { if (aliases == null) aliases = ArrayList() }
    }

    fun notify(event: Event) = listeners.forEach {
        try {
            when (event.type) {
                Event.Type.ADDED -> it.added(event)
                Event.Type.REMOVED -> it.removed(event)
                else -> it.updated(event)
            }
        } catch (e: Exception) {
            logger.warn("Listener of $path failed on event $event", e)
        }
    }
}

/** Users and groups: project roles given in an update are granted in addition to those held. */
open class GrantingDAO<T : IdItem, J : T>(api: RemoteAPI, path: String, type: Class<J>, nameOf: (J) -> String? = { null }) :
        ReplicaDAO<T, J>(api, path, type, nameOf) {
    override fun update(id: String?, item: IdItem) {
        val target = id ?: item.id ?: throw ItemNotFoundException("No id to update in $path")
        val body = body(item)
        val grants = body.remove("projectRoles")
        write("update $path/$target") {
            if (body.fieldNames().asSequence().any { it != "id" }) hub.call("POST", "$path/$target", null, body)
            grants?.forEach { hub.call("POST", "$path/$target/projectRoles", null, it) }
        }
    }
}

class UserReplica(api: RemoteAPI) : GrantingDAO<User, UserJSON>(api, "users", UserJSON::class.java), UserDAO {
    override fun complete(item: UserJSON) {
        super.complete(item)
        if (item.groups == null) item.groups = ArrayList()
        if (item.transitiveTeams == null) item.transitiveTeams = ArrayList()
    }

    override fun getGuest(): User = items.values.first { it.isGuest == true }

    /** Merges the accounts into the first one (the others become its aliases); the flag is not used. */
    override fun merge(users: List<User>, login: String?, name: String?, email: String?, jabber: String?, flag: Boolean): User {
        val merged = write("merge users") { hub.userClient.mergeUsers(users.mapNotNull { it.id }.distinct(), login, name, email, jabber) }
        return items[merged.id] ?: merged
    }
}

class UserGroupReplica(api: RemoteAPI) : GrantingDAO<UserGroup, UserGroupJSON>(api, "usergroups", UserGroupJSON::class.java, { it.name }), UserGroupDAO {
    override fun getRootUserGroup(): UserGroup = items.values.filter { it.parent == null }.let { roots -> roots.find { it.name == "All Users" } ?: roots.first() }

    override fun addRole(groupId: String, projectRole: ProjectRole) =
            update(groupId, UserGroupJSON().apply { projectRoles = listOf(ProjectRoleJSON(projectRole)) })
}

class ProjectReplica(api: RemoteAPI) : ReplicaDAO<Project, ProjectJSON>(api, "projects", ProjectJSON::class.java, { it.name }), ProjectDAO {
    override val listParams get() = mapOf("archived" to true)

    override fun get(id: String?): Project? = super.get(id)?.also(::linkTeam)

    override fun getAllItems(): Iterable<Project> = getAllItems(false)

    override fun getAllItems(includeArchived: Boolean): Iterable<Project> = items.values.filter { includeArchived || it.isArchived != true }.onEach(::linkTeam)

    /** A project's team is the replica's own team item, with its members. */
    private fun linkTeam(project: Project) {
        (project as ProjectJSON).team?.id?.let { api.projectTeamDAO[it] as ProjectTeamJSON? }?.let { project.team = it }
    }

    override fun getGlobal(): Project = items.getValue("0")

    override fun addResource(projectId: String, resourceId: String) {
        write("move resource $resourceId") { hub.call("POST", "resources/$resourceId", null, mapOf("project" to mapOf("id" to projectId))) }
    }
}

class ProjectTeamReplica(api: RemoteAPI) : ReplicaDAO<ProjectTeam, ProjectTeamJSON>(api, "projectteams", ProjectTeamJSON::class.java, { it.name }), ProjectTeamDAO {
    override fun includeGroup(teamId: String, groupId: String) {
        write("include group $groupId in team $teamId") { hub.projectTeamClient.addGroup(teamId, groupId) }
    }
}

class RoleReplica(api: RemoteAPI) : ReplicaDAO<Role, RoleJSON>(api, "roles", RoleJSON::class.java, { it.name }), RoleDAO {
    override fun addPermission(role: Role, permission: Permission) {
        write("add permission to role ${role.id}") { hub.roleClient.getPermissionsClient(role.id).addPermission(PermissionJSON().apply { id = permission.id }) }
    }

    override fun getClient() = hub.roleClient
}

class PermissionReplica(api: RemoteAPI) : ReplicaDAO<Permission, PermissionJSON>(api, "permissions", PermissionJSON::class.java, { it.name }), PermissionDAO {
    override fun getClient() = hub.permissionClient
}

class SettingsReplica(api: RemoteAPI) : ReplicaDAO<Settings, SettingJSON>(api, "settings", SettingJSON::class.java), SettingsDAO {
    override fun getPublicSettings() = items.values.filterIsInstance<PublicSettings>().first()

    override fun getBackupSettings() = items.values.filterIsInstance<BackupSettings>().first()

    override fun getLicenseSettings() = items.values.filterIsInstance<LicenseSettings>().first()
}
