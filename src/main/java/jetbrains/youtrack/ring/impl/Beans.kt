/*
 * Top-level accessors for Hub integration: two constant identifiers, and three Spring beans looked
 * up by name through ServiceLocator on every read and cast to concrete types.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.RingTeamApi

val hubServiceUuid : String get() = "0-0-0-0-0"

val hubGlobalProjectUuid : String get() = "0"

val hubRootRestorer : HubRootRestorer get() = ServiceLocator.getBean("hubRootRestorer") as HubRootRestorer

val hubSecurity : HubSecurityImpl get() = ServiceLocator.getBean("ringSecurity") as HubSecurityImpl

val ringTeamApi : RingTeamApi get() = ServiceLocator.getBean("ringTeamApi") as RingTeamApi
