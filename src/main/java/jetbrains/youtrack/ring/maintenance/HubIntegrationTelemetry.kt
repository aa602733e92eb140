/*
 * Publishes Hub integration health and maintenance controls as a Spring JMX managed resource named
 * "HubIntegration". The read-only attributes pull their values from the injected RingTelemetry and
 * HubIntegrationJobRunner through LocalScopedDelegate. The operations run inside
 * transactionalInScope and either start a job or write Hub identifiers onto persistent users and
 * groups.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.youtrack.api.ring.RingTelemetry
import jetbrains.youtrack.api.webr.ContainerAware
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.api.webr.LocalScopedDelegate
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.markAsTeam
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.jmx.export.annotation.ManagedAttribute
import org.springframework.jmx.export.annotation.ManagedOperation
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.stereotype.Component
import webr.framework.controller.BeanContainer
import webr.framework.controller.WebLocalScope

@LocalScoped
@ManagedResource
@Component("HubIntegration")
class HubIntegrationTelemetry : ContainerAware {
    @Autowired lateinit var ringTelemetry: RingTelemetry
    @Autowired lateinit var jobRunner: HubIntegrationJobRunner

    /**
     * Taken from WebLocalScope when the bean is constructed, and exposed through ContainerAware.
     */
    override val container: BeanContainer = WebLocalScope.getContainer()

    @get:ManagedAttribute
    val hubIntegrationStatus by LocalScopedDelegate { ringTelemetry.hubIntegrationStatus }
    @get:ManagedAttribute
    val eventSyncStatusStatus by LocalScopedDelegate { ringTelemetry.eventSyncStatus }
    @get:ManagedAttribute
    val permissionCacheStatus by LocalScopedDelegate { ringTelemetry.currentPermissionCacheImplementation }

    @get:ManagedAttribute
    val hubEventsReceived by LocalScopedDelegate { ringTelemetry.receivedEventsCount }

    @get:ManagedAttribute
    val hubEventsProcessed by LocalScopedDelegate { ringTelemetry.processedEventsCount }

    @get:ManagedAttribute
    val hubEventsFailed by LocalScopedDelegate { ringTelemetry.failedEventsCount }

    @get:ManagedAttribute
    val hubEventsPending by LocalScopedDelegate { ringTelemetry.pendingRingEventsCount }

    @get:ManagedAttribute
    val hubEventsIgnored by LocalScopedDelegate { ringTelemetry.ignoredEventsCount }

    /**
     * Falls back to "None" when jobRunner.currentJob is null, so an idle runner shows "None"
     * instead of an empty attribute.
     */
    @get:ManagedAttribute
    val runningJob by LocalScopedDelegate { jobRunner.currentJob?.uiName ?: "None" }

    @ManagedOperation
    fun startSyncJob() {
        // Each start operation makes one start() call on its job, wrapped in transactionalInScope.
        transactionalInScope { syncUsersWithHubJob.start() }
    }

    @ManagedOperation
    fun startExportJob() {
        transactionalInScope { hubExportJob.start() }
    }

    @ManagedOperation
    fun startDiagnosticsJob() {
        transactionalInScope { hubMappingValidationJob.start() }
    }

    @ManagedOperation
    fun startInvalidateCachesJob() {
        transactionalInScope { invalidateRemoteCachesJob.start() }
    }

    @ManagedOperation
    fun setUserHubUuid(login: String, uuid: String) {
        transactionalInScope {
            // Looks the user up by exact login and takes the first match. If no user matches, an
            // IllegalArgumentException is thrown inside the transactional block, so hubUuid is
            // never assigned.
            val user = XdUser.all().filter { it.login eq login }.firstOrNull()
                ?: throw IllegalArgumentException("User $login cannot be found")
            user.hubUuid = uuid
        }
    }

    @ManagedOperation
    fun setUserGroupUuid(name: String, uuid: String) {
        transactionalInScope {
            // Finds the group by exact name, the same way setUserHubUuid finds a user, and throws
            // IllegalArgumentException when the name is absent.
            val group = XdUserGroup.all().filter { it.name eq name }.firstOrNull()
                ?: throw IllegalArgumentException("User group $name cannot be found")
            group.hubUuid = uuid
        }
    }

    @ManagedOperation
    fun markUserGroupAsTeamFor(name: String, uuid: String) {
        transactionalInScope {
            // Uses the same name lookup, so an unknown group throws before markAsTeam is called
            // with the given uuid.
            val group = XdUserGroup.all().filter { it.name eq name }.firstOrNull()
                ?: throw IllegalArgumentException("User group $name cannot be found")
            group.markAsTeam(uuid)
        }
    }

}
