/*
 * Wraps one Hub integration job for REST access. A read returns the job entity unchanged, and an
 * update starts the paired user-action job. HubJobsResource creates it and pairs the entity with
 * the job whose uuid equals the entity id.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

import kotlin.reflect.KClass

class HubJobResource(private val jobEntity: HubIntegrationJob, val job: HubIntegrationUserActionJob) : EntityGetter<HubIntegrationJob>, EntityUpdater<HubIntegrationJob> {
    override fun getBaseType(): KClass<out HubIntegrationJob> {
        return HubIntegrationJob::class
    }

    override fun doGet(): HubIntegrationJob {
        return jobEntity
    }

    override fun doApply(entity: HubIntegrationJob): HubIntegrationJob {
        // The permission check runs before submission, so a caller without ADMIN_UPDATE_APP is
        // stopped before any job is submitted.
        loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP).assertAccess()
        hubIntegrationJobRunner.submitJob(job)
        return super.doApply(entity)
    }
}
