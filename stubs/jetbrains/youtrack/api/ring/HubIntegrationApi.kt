// Stand-in for the host's interfaces of the Hub integration: implemented by the module, called by the host.
package jetbrains.youtrack.api.ring

import com.intellij.hub.auth.oauth2.token.AccessToken
import javax.ws.rs.client.ClientRequestContext
import javax.ws.rs.client.ClientResponseContext
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.client.accounts.AuthModuleClient
import jetbrains.jetpass.dao.api.RoleDAO
import jetbrains.jetpass.dao.api.UserDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission

interface HubAuthenticationClient {
    fun doClientLogin(template: TemplateComponent, redirectUri: String, login: String, password: String)
    fun loginAsHubService(): AccessToken
}

interface HubClientFilter {
    fun handleRequest(request: ClientRequestContext) {}
    fun handleResponse(request: ClientRequestContext, response: ClientResponseContext) {}
}

interface HubExportResult {
    val hubUuid: String?
    val message: String
    val hubMessage: Any?
    val exception: Any?
    fun hasError(): Boolean
}

interface HubExportUserDataFactory {
    fun getAuthModuleJson(client: AuthModuleClient): AuthmoduleJSON?
    fun getUserDetailsJson(user: Entity): Iterable<DetailsJSON>
}

interface HubProjectTeamListener

interface HubUuidResolver {
    fun resolveProjectByResourceUuid(hubResourceUuid: String): XdProject?
    fun resolveUserByAuthHeader(header: String?): XdUser?
    fun findUsersByVcsUsername(name: String): List<XdUser>
    fun resolveUser(hubUuid: String?): XdUser?
    fun resolveGroup(hubUuid: String): XdUserGroup?
    fun resolveRole(hubUuid: String): Entity
}

interface RingAPI {
    val permissionCache: PermissionCache
    val userDAO: UserDAO
    val roleDAO: RoleDAO
}

interface RingDataStore {
    fun getPermissionRingId(permission: Permission): String?
    fun getUserRingId(user: XdUser): String?
    fun getGroupRingId(userGroup: XdUserGroup): String?
    fun getProject(ringId: String): XdProject?
    fun getProjectRingId(project: XdProject): String?
    fun getProjectResourceId(project: XdProject): String?
    fun getProjectIconUrl(project: XdProject): String?
    fun getProjectDefaultIconUrl(project: XdProject): String?
    fun getOrganizationRingId(organization: XdOrganization): String?
}

interface RingImporter {
    fun importUser(user: Entity): Entity
    fun importRole(role: Entity): Entity
    fun importGroup(group: Entity): Entity
    fun importProject(project: Entity): Entity
    fun importGroup(group: Entity, project: Entity, role: Entity): Entity
    fun importTeam(group: Entity, project: Entity, role: Entity): Entity

    class ExportFailedException(val result: HubExportResult) : RuntimeException(result.message)
}

interface RingServiceDiscovery {
    fun allByType(name: String): Iterable<Service>
    fun firstByType(name: String): Service?
}

interface RingTeamApi {
    fun isTeamMember(user: Entity, project: Entity): Boolean
    fun resolveTeam(uuid: String): Entity
    fun getTeamProject(group: Entity): Entity?
    fun getProjectTeam(project: Entity): Entity?
    fun getProjectTeamAsQuery(project: Entity): Iterable<Entity>
    fun excludeTeamGroups(groups: Iterable<Entity>): Iterable<Entity>
}

interface RingTelemetry {
    val receivedEventsCount: Int
    val failedEventsCount: Int
    val ignoredEventsCount: Int
    val processedEventsCount: Int
    val pendingRingEventsCount: Int
    val eventSyncStatus: String
    val currentPermissionCacheImplementation: String
    val hubIntegrationStatus: String
}

interface UserPermissionChangeListener {
    fun permissionsChanged()
    fun permissionsChanged(users: Sequence<XdUser>)
}
