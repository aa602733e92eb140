// Stand-in for the host's configuration accessors: the module's integration beans and the application info.
package jetbrains.youtrack.config

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.api.ring.RingUrls

val ringConfig: RingConfig get() = ServiceLocator.getBean("ringConfig") as RingConfig

val ringUrls: RingUrls get() = ServiceLocator.getBean("ringUrls") as RingUrls

val centralManager = CentralManager()
