/*
 * Top-level accessors that fetch Spring beans by name from ServiceLocator and cast them to the
 * expected type, for code that does not get them by injection. Each call looks the bean up again,
 * and a bean of another type fails with ClassCastException.
 */
package jetbrains.youtrack.ring.listeners

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubProjectTeamListener
import jetbrains.youtrack.ring.listeners.hub.AggregatingPermissionChangeListener

fun getBundleRestClient() = ServiceLocator.getBean("bundleRestClient") as BundleRestClient

@Suppress("unused")
val dbListenersInstaller get() = ServiceLocator.getBean("dbListenersInstaller") as DbListenersInstaller

@Suppress("unused")
fun getTeamToAssigneeListener() = ServiceLocator.getBean("teamToAssigneeListener") as HubProjectTeamListener

@Suppress("unused")
fun getAggregatingPermissionChangeListener() = ServiceLocator.getBean("aggregatingPermissionChangeListener") as AggregatingPermissionChangeListener
