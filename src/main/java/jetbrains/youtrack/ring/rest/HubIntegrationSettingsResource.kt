/*
 * Serves the Hub integration settings as one JSON resource at admin/hub/settings, shaped by
 * HubIntegrationSettings.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.ring.persistence.ringSettings

import org.springframework.stereotype.Component

@Component
@Produces(MediaType.APPLICATION_JSON)
@Path("admin/hub/settings")
class HubIntegrationSettingsResource : YouTrackSingletonResource<HubIntegrationSettings>(HubIntegrationSettings::class) {

    /**
     * Casts the entity of ringSettings to TransientEntity, so that entity must be one.
     */
    override fun getValue(): TransientEntity {
        return ringSettings.entity as TransientEntity
    }

}
