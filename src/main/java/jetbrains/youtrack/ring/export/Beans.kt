/*
 * Top-level accessors that look up export beans by name in the ServiceLocator on every read and
 * cast them to the expected type; a bean of another type under that name makes the cast throw
 * ClassCastException.
 */
package jetbrains.youtrack.ring.export

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.ring.export.adapter.HubAdapterFactory
import jetbrains.youtrack.ring.export.dto.RoleJsonBuilder
import jetbrains.youtrack.ring.export.dto.UserDetailJsonBuilder

val hubAdapterFactory : HubAdapterFactory get() = ServiceLocator.getBean("hubAdapterFactory") as HubAdapterFactory

val roleJsonBuilder: RoleJsonBuilder get() = ServiceLocator.getBean("roleJsonBuilder") as RoleJsonBuilder

val userDetailJsonBuilder: UserDetailJsonBuilder get() = ServiceLocator.getBean("userDetailJsonBuilder") as UserDetailJsonBuilder
