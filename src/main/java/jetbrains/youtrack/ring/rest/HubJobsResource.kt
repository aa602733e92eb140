/*
 * Lists the Hub integration user-action jobs at admin/hub/jobs and turns a single job into a
 * HubJobResource for reading and starting it. Jobs come from the hubJobsContainer bean, which each
 * call fetches from ServiceLocator. Both entry points require ADMIN_READ_APP.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.components.SequenceGetter
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException

import org.springframework.stereotype.Component

@Component
@Produces(MediaType.APPLICATION_JSON)
@Path("admin/hub/jobs")
class HubJobsResource : SequenceGetter<HubIntegrationJob> {
    override fun getAll(): Sequence<HubIntegrationJob> {
        loggedInUser.hasPermission(Permission.ADMIN_READ_APP).assertAccess()
        // toSortedSet orders the jobs by their own comparison and drops any that compare equal, so
        // this ordering sets both the order and the size of the list.
        return getContainer().jobs.toSortedSet().map { HubIntegrationJob(it) }.asSequence()
    }

    private fun getContainer(): HubJobsContainer {
        return ServiceLocator.getBean("hubJobsContainer") as HubJobsContainer
    }

    override fun getElementResource(element: HubIntegrationJob): Any {
        loggedInUser.hasPermission(Permission.ADMIN_READ_APP).assertAccess()
        // An id that matches no job's uuid raises a localized bad-request error instead of
        // returning null.
        val job = getContainer().jobs.firstOrNull({ it.uuid == element.id }) ?: throw LocalizedBadRequestException("Resources.failed_to_locate_a_job_by_id", element.id)
        return HubJobResource(element, job)
    }
}
