package jetbrains.youtrack.ring.client

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.jetpass.client.accounts.BaseAccountsClient
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheListener
import jetbrains.jetpass.dao.remote.api.RemoteAPI
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.listeners.getAggregatingPermissionChangeListener
import jetbrains.youtrack.ring.listeners.hub.KeyStoreHubEventListener
import jetbrains.youtrack.ring.listeners.hub.OrganizationHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ProjectTeamHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ResourceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.RoleHubEventListener
import jetbrains.youtrack.ring.listeners.hub.ServiceHubEventListener
import jetbrains.youtrack.ring.listeners.hub.SettingsHubEventListener
import jetbrains.youtrack.ring.listeners.hub.TrustedCertificateHubEventListener
import jetbrains.youtrack.ring.persistence.persistentLog

import kotlin.jvm.internal.Ref

import kotlinx.dnq.query.asIterable

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Builds the Hub replica behind the ringApi bean and joins the Hub-side listeners to it.
 */
@Component("remoteApiFactory")
@LocalScoped
class HubRemoteApiFactory {
    /**
     * A new replica starts without listeners, so these same instances are added to each one.
     */
    private val keyStoreListener = KeyStoreHubEventListener()
    private val certificateListener = TrustedCertificateHubEventListener()
    private val organizationListener = OrganizationHubEventListener()
    private val projectListener = ProjectHubEventListener()
    private val projectTeamListener = ProjectTeamHubEventListener()
    private val resourceListener = ResourceHubEventListener()
    private val roleListener = RoleHubEventListener()
    private val serviceListener = ServiceHubEventListener()
    private val settingsListener = SettingsHubEventListener()

    /**
     * Optional. With no such beans the empty list stays, and no permission-cache listener is
     * added.
     */
    @Autowired(required = false)
    var permissionCacheListeners = listOf<PermissionCacheListener>()

    /**
     * Connects the ringApi bean itself. invalidateAllCaches goes through the same path.
     */
    fun createRemoteApi() = connect(ringApi)

    /**
     * Swaps a fresh replica into api and attaches the listeners. On failure the status stays as the
     * callback left it and the exception goes to the caller.
     */
    internal fun connect(api: Api) {
        // A Ref, so the transactional callback can change the status. Whatever it holds at the end
        // is what finally publishes.
        val status = Ref.ObjectRef<RemoteApiStatus>().apply { element = RemoteApiStatus.INITIALIZING }
        // Published before any work, so readers see INITIALIZING while the replica is rebuilt.
        hubApiStatus.set(status.element)
        try {
            // delegate is read only after this callback has run, so the listeners join the replica
            // it left in api.
            DnqUtils.getTransientStore().transactional(InvalidateAllCachesCallback(api, status))
            val delegate = api.delegate
            delegate.keyStoreDAO.addListener(keyStoreListener)
            delegate.certificateDAO.addListener(certificateListener)
            delegate.organizationDAO.addListener(organizationListener)
            delegate.projectDAO.addListener(projectListener)
            delegate.projectTeamDAO.addListener(projectTeamListener)
            delegate.resourceDAO.addListener(resourceListener)
            delegate.roleDAO.addListener(roleListener)
            delegate.serviceDAO.addListener(serviceListener)
            delegate.settingsDAO.addListener(settingsListener)
            getAggregatingPermissionChangeListener().install(delegate)
            permissionCacheListeners.forEach { delegate.permissionCache.addListener(it) }
            // Reached only once every listener is attached. An exception above leaves the earlier
            // status in place.
            status.element = RemoteApiStatus.UP_AND_RUNNING
        } finally {
            // Publishes the final status on success and failure alike.
            hubApiStatus.set(status.element)
        }
    }

    companion object : KLogging()

    /**
     * The ringApi bean: forwards to the current replica; its members fail until createRemoteApi()
     * has run.
     */
    @Component("ringApi")
    @LocalScoped
    class Api : RingAPI {
        /**
         * Set by connect. Reading any member before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var delegate: RemoteAPI

        /**
         * Getters, not stored values. Each read goes to the current delegate, so holders of Api
         * follow a reconnect.
         */
        val eventSyncChecker get() = delegate.eventSyncChecker
        override val permissionCache get() = delegate.permissionCache
        val requestValidator get() = delegate.requestValidator
        /**
         * Comes from the client factory, not from the delegate.
         */
        val ringClient: BaseAccountsClient get() = hubClientFactory.clients.accountsClientForApi

        override val userDAO get() = delegate.userDAO
        val userGroupDAO get() = delegate.userGroupDAO
        val userDetailsDAO get() = delegate.userDetailsDAO
        val serviceDAO get() = delegate.serviceDAO
        val projectDAO get() = delegate.projectDAO
        val projectTeamDAO get() = delegate.projectTeamDAO
        val resourceDAO get() = delegate.resourceDAO
        override val roleDAO get() = delegate.roleDAO
        val permissionDAO get() = delegate.permissionDAO
        val settingsDAO get() = delegate.settingsDAO
        val keyStoreDAO get() = delegate.keyStoreDAO
        val certificateDAO get() = delegate.certificateDAO

        /**
         * Pulls pending Hub changes into the replica now, so what was just created in Hub is visible.
         */
        fun syncNow() = delegate.eventSyncChecker.run()

        /**
         * Rebuilds the replica and reattaches the listeners. Status reads INITIALIZING until it
         * ends.
         */
        fun invalidateAllCaches() = ringApiFactory.connect(this)

        /**
         * Exports local data Hub does not have yet, in the order the Hub ids are needed; each step runs
         * in its own transaction and a failed step is logged before the next one runs.
         */
        fun exportAll() {
            val adapters = hubAdapterFactory
            // Order matters: later steps use Hub ids made by earlier ones. For example, users come
            // after groups so memberships can name Hub groups.
            exportStep("permissions") { adapters.permissionAdapter.bulkExport(Permission.values().asList()) }
            exportStep("default roles") { adapters.getDefaultRoleAdapter().bulkExport(DefaultRole.values().asList()) }
            exportStep("roles") { adapters.roleAdapter.bulkExport(XdRole.all().asIterable()) }
            exportStep("projects") { adapters.projectAdapter.bulkExport(XdProject.all().asIterable()) }
            exportStep("groups") {
                // Team groups are left out.
                adapters.getGroupAdapter(ExportGroupHubDtoBuilder()).bulkExport(XdUserGroup.all().asIterable().filter { !it.isTeam })
            }
            exportStep("users") {
                // System and service users are never exported.
                adapters.getUserAdapter(ExportUserHubDtoBuilder()).bulkExport(XdUser.all().asIterable().filter { !it.isSystem && !it.isService })
            }
            exportStep("settings") {
                adapters.metadataConfigAdapter.export(xdApplicationMetaData)
                adapters.notificationConfigAdapter.export(XdNotificationsConfig.get())
            }
            // The permission cache is built next from the replica, so it must see what was exported.
            syncNow()
        }

        /**
         * Each step has its own transaction, so a failed step keeps the earlier ones. Only
         * Exception is caught; an Error stops exportAll.
         */
        private fun exportStep(name: String, step: () -> Unit) {
            try {
                transactional(step)
            } catch (e: Exception) {
                persistentLog.warn("Failed to export $name into Hub", e)
            }
        }
    }
}
