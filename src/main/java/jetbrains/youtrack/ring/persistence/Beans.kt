/*
 * Top-level getters that fetch the ring settings entity and the log bean again on every read.
 */
package jetbrains.youtrack.ring.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator

val ringSettings: XdRingSettings get() = XdRingSettings.get()

val persistentLog: PersistentHubIntegrationLog get() = ServiceLocator.getBean("persistentHubIntegrationLog") as PersistentHubIntegrationLog
