/*
 * Hands out Hub synchronization adapters, one per entity kind, and routes each through fallback so
 * that callers get a NoopAdapter while Hub integration is off. Every getter and function builds a
 * fresh adapter and reads ringConfig on each access, so nothing is cached and a config change
 * applies on the next call. The project and notification-config adapters also depend on whether
 * the Hub is embedded.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import org.springframework.stereotype.Component

@Component
class HubAdapterFactory {
    fun getUserAdapter(builder: HubDtoBuilder<in XdUser, out UserJSON>): HubSyncAdapter<XdUser> = fallback { UserHubSyncAdapter(builder) }
    val pinnedProjectsAdapter: HubSyncAdapter<XdProjectPin> get() = fallback { PinnedProjectHubSyncAdapter() }
    fun getGroupAdapter(builder: HubDtoBuilder<in XdUserGroup, out UserGroupJSON>): HubSyncAdapter<XdUserGroup> = fallback { GroupHubSyncAdapter(builder) }
    val roleAdapter: HubSyncAdapter<XdRole> get() = fallback { RoleHubSyncAdapter() }
    fun getDefaultRoleAdapter(): HubSyncAdapter<DefaultRole> = fallback { DefaultRoleHubSyncAdapter() }
    val permissionAdapter: HubSyncAdapter<Permission> get() = fallback { PermissionsHubSyncAdapter() }
    val metadataConfigAdapter: HubSyncAdapter<XdApplicationMetaData> get() = fallback { MetaDataHubSyncAdapter() }
    fun getKeyStoreAdapter(): HubSyncAdapter<XdStorageEntry> = fallback { KeyStoreHubSyncAdapter() }
    fun getTrustStoreAdapter(): HubSyncAdapter<XdStorageEntry> = fallback { TrustedCertificateHubSyncAdapter() }
    /**
     * Both branches still go through fallback, so a disabled integration wins over the embedded
     * check.
     */
    val projectAdapter: HubSyncAdapter<XdProject> get() =
      fallback { if (ringConfig.hasEmbeddedHub()) ProjectEmbeddedHubSyncAdapter() else ProjectHubSyncAdapter() }
    val organizationAdapter: HubSyncAdapter<XdOrganization> get() = fallback { OrganizationHubSyncAdapter() }
    /**
     * When integration is enabled but the Hub is not embedded, this still yields a NoopAdapter, so
     * notification settings are exported only to an embedded Hub.
     */
    val notificationConfigAdapter: HubSyncAdapter<XdNotificationsConfig> get() =
      fallback { if (ringConfig.hasEmbeddedHub()) NotificationsConfigHubSyncAdapter() else NoopAdapter() }

    // Uses a no-op adapter when Hub integration is disabled
    private fun <T> fallback(adapter: () -> HubSyncAdapter<T>): HubSyncAdapter<T> {
        // The lambda is invoked only in the enabled branch, so a disabled integration never
        // constructs the real adapter.
        return if (ringConfig.isEnabled) adapter() else NoopAdapter()
    }

    /**
     * Only export is overridden; the other operations keep the base-class defaults, which do
     * nothing or report the entity as exported.
     */
    private class NoopAdapter<T> : HubSyncAdapter<T>() {
        override fun export(youtrackEntity: T): AlreadyExportedResult {
            return AlreadyExportedResult("")
        }
    }
}
