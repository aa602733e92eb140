// Stand-in for the Hub client library's remote API: a local replica of Hub data read through an accounts client, kept current from Hub's event log.
package jetbrains.jetpass.dao.remote.api

import com.intellij.hub.auth.oauth2.token.AccessToken
import javax.ws.rs.NotAuthorizedException
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Organization
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.api.ssl.Certificate
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.dao.api.*
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.remote.*
import jetbrains.jetpass.rest.dto.*
import mu.KLogging

/** Build with [create]; then run [eventSyncChecker] to apply what changed in Hub since. */
class RemoteAPI private constructor(val accountsClient: BaseAccountsClient) {
    companion object : KLogging() {
        private const val EVENT_PAGE = 500

        /** Collections whose items Hub renders from each other (members, teams, grants, resources): reloaded together. */
        private val RELATED = setOf("users", "usergroups", "projectteams", "projects", "resources")
        private val ALSO = mapOf("userdetails" to setOf("users"), "permissions" to setOf("services", "roles"))
        private val PERMISSION_TYPES = setOf("User", "UserGroup", "ProjectTeam", "Project", "Role", "LicenseSettings")

        /** Loads everything the DAOs serve; [timeout] is taken for compatibility (the accounts client has its own timeouts). */
        @JvmStatic
        fun create(client: BaseAccountsClient, @Suppress("UNUSED_PARAMETER") timeout: Int): RemoteAPI = RemoteAPI(client).apply { load() }
    }

    internal val client get() = accountsClient

    val userDAO: UserDAO = UserReplica(this)
    val userGroupDAO: UserGroupDAO = UserGroupReplica(this)
    val userDetailsDAO: DAO<DetailsJSON> = ReplicaDAO(this, "userdetails", DetailsJSON::class.java)
    val serviceDAO: DAO<Service> = ReplicaDAO(this, "services", ServiceJSON::class.java, ServiceJSON::getName)
    val projectDAO: ProjectDAO = ProjectReplica(this)
    val projectTeamDAO: ProjectTeamDAO = ProjectTeamReplica(this)
    val resourceDAO: DAO<Resource> = ReplicaDAO(this, "resources", ResourceJSON::class.java, ResourceJSON::getName)
    val roleDAO: RoleDAO = RoleReplica(this)
    val permissionDAO: PermissionDAO = PermissionReplica(this)
    val settingsDAO: SettingsDAO = SettingsReplica(this)
    val keyStoreDAO: DAO<KeyStore> = ReplicaDAO(this, "keystores", KeyStoreJSON::class.java, KeyStoreJSON::getName)
    val certificateDAO: DAO<Certificate> = ReplicaDAO(this, "certificates", CertificateJSON::class.java, CertificateJSON::getName)
    val organizationDAO: DAO<Organization> = ReplicaDAO(this, "organizations", OrganizationJSON::class.java, OrganizationJSON::getName)

    private val daos = listOf(userDAO, userGroupDAO, userDetailsDAO, serviceDAO, projectDAO, projectTeamDAO, resourceDAO, roleDAO, permissionDAO,
            settingsDAO, keyStoreDAO, certificateDAO, organizationDAO).map { it as ReplicaDAO<*, *> }.associateBy { it.path }

    /** Event target type -> collection; the settings types all end with "Settings". */
    private val collections = mapOf("User" to "users", "UserGroup" to "usergroups", "UserDetails" to "userdetails", "Service" to "services",
            "Project" to "projects", "ProjectTeam" to "projectteams", "Resource" to "resources", "Role" to "roles", "Permission" to "permissions",
            "KeyStore" to "keystores", "Certificate" to "certificates", "Organization" to "organizations")

    private val cache = ReplicaPermissionCache(this)
    val permissionCache: PermissionCache get() = cache
    val requestValidator = RequestValidator(client)
    val eventSyncChecker = Runnable { sync() }

    @Volatile
    private var position = 0L

    private fun load() {
        position = hubCall("read event position") { client.eventClient.position }
        daos.values.forEach { it.reload() }
    }

    private fun reload(paths: Collection<String>) = paths.flatMap { if (it in RELATED) RELATED + ALSO[it].orEmpty() else setOf(it) + ALSO[it].orEmpty() }
            .toSet().forEach { daos[it]?.reload() }

    /** After a write to Hub: the written collection and those rendered from it. */
    internal fun written(path: String) = reload(listOf(path))

    private fun daoOf(event: Event) =
            (collections[event.targetType] ?: "settings".takeIf { event.targetType.orEmpty().endsWith("Settings") })?.let { daos[it] }

    /**
     * Reads the events after the remembered position and reloads what they touched (a failure leaves the position, so the next run
     * reads them again), recalculates the permission cache if grants may have changed, then tells the DAO listeners.
     */
    @Synchronized
    private fun sync() {
        val events = ArrayList<Event>()
        var last = position
        do {
            val page = hubCall("read events") { client.eventClient.getEvents(last, EVENT_PAGE) }
            events += page
            page.lastOrNull()?.let { last = it.position }
        } while (page.size == EVENT_PAGE)
        if (events.isEmpty()) return
        logger.debug { "Applying ${events.size} Hub events" }
        val touched = events.mapNotNull { e -> daoOf(e)?.let { it to e } }
        reload(touched.map { it.first.path }.distinct())
        position = last
        if (events.any { it.targetType in PERMISSION_TYPES }) cache.recalculate()
        touched.forEach { (dao, event) -> dao.notify(event) }
    }
}

/** Checks bearer tokens (the whole `Bearer <token>` header) with Hub. */
class RequestValidator(private val client: BaseAccountsClient) {
    /** The token owner's Hub id; null for a service token or a token Hub does not accept. */
    fun getUserId(authorizationHeader: String): String? = info(authorizationHeader)?.user

    fun getAccessToken(authorizationHeader: String): AccessToken =
            info(authorizationHeader) ?: throw NotAuthorizedException("Token not accepted by Hub", "Bearer")

    private fun info(header: String) = hubCall("check token") { client.getTokenInfo(header) }
}
