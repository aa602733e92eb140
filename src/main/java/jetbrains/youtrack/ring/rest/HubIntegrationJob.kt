/*
 * Wraps an optional HubIntegrationUserActionJob as a REST bean. id is read from the job each time
 * it is requested.
 */
package jetbrains.youtrack.ring.rest

import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.ring.maintenance.HubIntegrationUserActionJob

open class HubIntegrationJob(val job: HubIntegrationUserActionJob? = null) :
        DelegateProvider<HubIntegrationJob>() {
    open val id by readOnlyDelegate { job?.uuid ?: "" }

    open var name by string()

    open var description by string()

    open var running by boolean()

    open var status by string()

    /**
     * The other fields are copied from the job only here, once. A bean built without a job keeps
     * its delegate defaults, and later changes to the job are not reflected.
     */
    init {
        job?.let {
            name = job.uiName
            description = job.uiDescription
            running = job.isRunning
            status = job.status
        }
    }
}
