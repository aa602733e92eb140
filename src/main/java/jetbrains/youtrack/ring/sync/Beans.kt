/*
 * Each top-level property here is a getter, so every read looks up the named bean through
 * ServiceLocator again and casts it; no reference is kept. A bean of the wrong type fails with
 * ClassCastException only when the property is read.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.cache.HubUuidCache
import jetbrains.youtrack.ring.export.IncrementalExporter
import jetbrains.youtrack.ring.sync.service.RingService

/**
 * The four RingService properties share one type and are told apart only by the bean name string.
 */
val youtrackService get() = ServiceLocator.getBean("youTrackService") as RingService

val youtrackMobileService get() = ServiceLocator.getBean("youTrackMobileService") as RingService

val slackIntegrationService get() = ServiceLocator.getBean("slackIntegrationService") as RingService

val hubService get() = ServiceLocator.getBean("hubService") as RingService

val incrementalHubExporter get() = ServiceLocator.getBean("incrementalExporter") as IncrementalExporter

val hubUserResolver: RingUserResolver get() {
  return ServiceLocator.getBean("ringUserResolver") as RingUserResolver
}

val hubUuidCache: HubUuidCache get() {
  return ServiceLocator.getBean("hubUuidCache") as HubUuidCache
}

val hubImportSynchronizer get() = ServiceLocator.getBean("hubImportSynchronizer") as HubImportSynchronizer
