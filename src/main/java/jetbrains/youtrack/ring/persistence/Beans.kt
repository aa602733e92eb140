package jetbrains.youtrack.ring.persistence

import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getRingSettings(): XdRingSettings = XdRingSettings.get()

/**
 * Looks the log up by bean name at call time, so it works from code that is not itself a Spring
 * bean.
 */
fun getPersistentLog(): PersistentHubIntegrationLog = ServiceLocator.getBean("persistentHubIntegrationLog") as PersistentHubIntegrationLog
