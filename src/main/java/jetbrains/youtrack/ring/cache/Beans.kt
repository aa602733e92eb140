/*
 * Fetches three cache beans from ServiceLocator by name and casts each one; every call or property
 * read repeats the lookup.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.jetpass.dao.api.permissionCache.StringInterner
import jetbrains.springframework.configuration.runtime.ServiceLocator

fun getAllProjectsCache() = ServiceLocator.getBean("allProjectsCache") as AllProjectsCache

val customFieldsPermissionsCache get() = ServiceLocator.getBean("customFieldsPermissionsCache") as CustomFieldsPermissionsCache

val customFieldPermissionCacheInterner get() = ServiceLocator.getBean("customFieldPermissionCacheInterner") as StringInterner
