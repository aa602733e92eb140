// Stand-in for the host's accessor of the module's data store bean.
package jetbrains.charisma.ring

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingDataStore

val ringDataStore: RingDataStore get() = ServiceLocator.getBean("ringDataStore") as RingDataStore
