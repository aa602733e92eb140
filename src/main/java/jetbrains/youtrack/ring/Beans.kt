/*
 * Top-level read-only properties that look up shared beans in the Spring ServiceLocator by name
 * and cast them to their expected types. Each getter does a new lookup on every access, so callers
 * always get the object the container currently holds. The event counters are AtomicInteger beans
 * shared by every caller that reads the same name.
 */
package jetbrains.youtrack.ring

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import jetbrains.exodus.database.TransientEntity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser

import kotlinx.dnq.toXd

val ringAuditLog: RingAuditLog
    get() = ServiceLocator.getBean("ringAuditLog") as RingAuditLog

/**
 * Generic types are erased at runtime, so this cast only checks for ConcurrentHashMap, and wrong
 * key or value types would only fail later at use.
 */
@Suppress("UNCHECKED_CAST")
val mergeMarkers: ConcurrentHashMap<Any, String>
    get() = ServiceLocator.getBean("mergeMarkers") as ConcurrentHashMap<Any, String>

val remoteApiSyncService: RemoteApiSyncService
    get() = ServiceLocator.getBean("remoteApiSyncService") as RemoteApiSyncService

val receivedHubEventsCounter: AtomicInteger
    get() = ServiceLocator.getBean("receivedHubEventsCounter") as AtomicInteger

val processedHubEventsCounter: AtomicInteger
    get() = ServiceLocator.getBean("processedHubEventsCounter") as AtomicInteger

val failedHubEventsCounter: AtomicInteger
    get() = ServiceLocator.getBean("failedHubEventsCounter") as AtomicInteger

val ignoredHubEventsCounter: AtomicInteger
    get() = ServiceLocator.getBean("ignoredHubEventsCounter") as AtomicInteger

/**
 * The bean is held as a raw TransientEntity and is wrapped into an XdUser on every read.
 */
val hubEventSyncUser: XdUser
    get() = (ServiceLocator.getBean("hubEventSyncUser") as TransientEntity).toXd()
