package jetbrains.youtrack.ring.maintenance

import jetbrains.charisma.persistent.EventIssueListener
import jetbrains.springframework.configuration.runtime.ServiceLocator

/**
 * Looked up by bean name on every access, like the other Beans.kt files.
 */
val hubReadOnlyManager: HubReadOnlyManager
    get() = ServiceLocator.getBean("hubReadOnlyManager") as HubReadOnlyManager

/**
 * Host listener of issue events; threads added here are skipped by it.
 */
val eventIssueListener: EventIssueListener
    get() = ServiceLocator.getBean("eventIssueListener") as EventIssueListener

/**
 * Each access looks the bean up again; nothing is cached here. This and the getters below throw
 * ClassCastException if the name is bound to another type.
 */
val syncUsersWithHubJob: SyncUsersWithHubJob
    get() = ServiceLocator.getBean("syncUsersWithHubJob") as SyncUsersWithHubJob

val hubExportJob: HubExportJob
    get() = ServiceLocator.getBean("hubExportJob") as HubExportJob

val hubMappingValidationJob: HubMappingValidationJob
    get() = ServiceLocator.getBean("hubMappingValidationJob") as HubMappingValidationJob

val invalidateRemoteCachesJob: InvalidateRemoteCachesJob
    get() = ServiceLocator.getBean("invalidateRemoteCachesJob") as InvalidateRemoteCachesJob
