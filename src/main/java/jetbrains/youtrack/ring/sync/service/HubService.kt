/*
 * Keeps YouTrack's entry in an embedded Hub's service list up to date. It always reports itself as
 * registered, and it cannot be registered or give out its secret. When an embedded Hub is
 * configured, update sends one record through the shared client. That record holds the user and
 * group URI patterns, a home URL built from the notification base URL, and a fixed name. If Hub
 * then returns the service by uuid, update adds the root user group as a viewer.
 */
package jetbrains.youtrack.ring.sync.service

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.hubServiceUuid
import org.springframework.stereotype.Component

@LocalScoped
@Component
class HubService : RingService {

    override val uuid: String
        get() = hubServiceUuid

    override val key: String
        get() = "0-0-0-0-0"

    /**
     * Declaring the type as Nothing lets the property satisfy the interface, but any read throws.
     */
    override val secret: Nothing
        get() = throw UnsupportedOperationException("Hub service secret is not accessible")

    /**
     * Hub is never asked here, so this is true even without an embedded Hub; register below throws
     * instead.
     */
    override fun isRegistered(): Boolean = true

    override fun register() {
        throw UnsupportedOperationException("Hub service cannot be registered from Youtrack")
    }

    override fun update() {
        // only applies to an embedded Hub, whose service id is 0-0-0-0-0
        if (ringConfig.hasEmbeddedHub() == true) {
            val baseUrl: String? = XdNotificationsConfig.get().getBaseUrl()
            val patternBase: String?

            val updatedService: ServiceJSON = ServiceJSON()

            patternBase = ConfigurationParameter.getParameter("jetbrains.jetpass.frontend")
            // If the frontend parameter is missing or empty, both patterns stay unset on the
            // record sent to Hub.
            if (patternBase != null && patternBase.length > 0) {
                updatedService.setUserUriPattern("${patternBase}/users/:id")
                updatedService.setGroupUriPattern("${patternBase}/groups/:id")
            }

            if (baseUrl != null) {
                // On a hosted instance, replace swaps every occurrence of /youtrack for /hub.
                // Otherwise /hub is appended, so a base ending in /issues becomes /issues/hub.
                if (ConfigurationUtil.isYoutrackHosted()) {
                    updatedService.setHomeUrl(baseUrl.replace("/youtrack", "/hub"))
                } else {
                    updatedService.setHomeUrl(baseUrl + "/hub")
                }
            }
            updatedService.setName("YouTrack Administration")

            // The record carries only the fields set above, and it is sent for the fixed hub uuid.
            client.updateService(uuid, updatedService)

            val allUsers = UserGroupJSON(ringApi.userGroupDAO.getRootUserGroup())
            // The service is looked up again after the update, and the viewer is added only when
            // Hub returns it.
            val service: Service? = ringApi.serviceDAO.get(uuid)
            if (service != null) {
                // todo: check fail case
                client.getViewersClient(uuid).addViewer(allUsers, null)
            }
        }
    }

}
