/*
 * Exposes the Hub integration settings as a secured REST entity backed by the ringSettings
 * persistent object. The logged-in user needs ADMIN_READ_APP to read it and ADMIN_UPDATE_APP to
 * update it. Three string fields are declared with string(). The other properties are read-only
 * values computed from runtime state: whether Hub is embedded, a configuration parameter, the last
 * connection test in hubClientFactory, hubApiStatus and the active security implementation.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.ring.client.hubApiStatus
import jetbrains.youtrack.ring.client.hubClientFactory
import jetbrains.youtrack.ring.persistence.ringSettings
import kotlinx.dnq.XdEntity

class HubIntegrationSettings : DatabaseEntity(), Secured {

    override fun canAccess(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_READ_APP)
    }

    override fun canUpdate(): Boolean {
        return loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)
    }

    /**
     * Binds the entity to ringSettings, the same object HubIntegrationSettingsResource returns
     * from getValue.
     */
    override val xdEntity: XdEntity
        get() = ringSettings

    val internalUrl: String? by string()

    val url: String? by string()

    val serviceId: String? by string()

    val hasExternalHub: Boolean by readOnlyDelegate {
        !ringConfig.hasEmbeddedHub()
    }

    val ringConfiguratorUri: String? by readOnlyDelegate {
        ConfigurationParameter.getParameter("jetbrains.youtrack.ring.configurator.uri")
    }

    /**
     * integrationStatus and connectionTestIsSuccessful both read lastConnectionTestResult from
     * hubClientFactory, so they describe the same test result.
     */
    val integrationStatus: String by readOnlyDelegate {
        hubClientFactory.lastConnectionTestResult.getMessage(true)
    }

    val connectionTestIsSuccessful: Boolean by readOnlyDelegate {
        hubClientFactory.lastConnectionTestResult.isSuccessful
    }

    val eventSyncStatus: String by readOnlyDelegate {
        hubApiStatus.get().getMessage(true)
    }

    val permissionManagementStatus: String by readOnlyDelegate {
        security.getImplementationName(true)
    }
}
