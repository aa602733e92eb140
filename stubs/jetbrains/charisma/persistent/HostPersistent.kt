// Stand-in for the host's persistence-level services: acting user, built-in entities, markers, jobs and caches.
package jetbrains.charisma.persistent

import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIdSet
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.ThreadIgnoreMarker
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.config.persistentDataEnvironment
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.security.securityCacheContainer
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

object DatabaseUtils {
    @JvmStatic
    fun toIdSet(entities: Iterable<Entity>): EntityIdSet = EntityIdSet(entities.map { it.id })
}

/** A job the host runs in the background; runAction() sets EXECUTING, calls executeAction(), then FINISHED. */
abstract class UserActionJob(val name: String) {
    enum class State { WAITING, EXECUTING, FINISHED }

    @Volatile
    var state: State = State.WAITING
        private set

    abstract fun executeAction()

    fun runAction() {
        state = State.EXECUTING
        try {
            executeAction()
        } finally {
            state = State.FINISHED
        }
    }
}

class DatabaseSettingsFactory {
    /** The database backup directory, or null when not configured. */
    fun resolveBackupLocation(): String? = System.getProperty("jetbrains.youtrack.backupDir")
}

val databaseSettingsFactory = DatabaseSettingsFactory()

/** No cache outlives the caller: the value is computed on every call. */
fun <T> getCachedValue(key: String, producer: () -> T): T? = producer()

val hubUuidResolver: HubUuidResolver get() = ServiceLocator.getBean("hubUuidResolver") as HubUuidResolver

fun isReadonly(): Boolean = persistentDataEnvironment.environmentConfig.envIsReadonly

@get:JvmName("isReadonlyProperty")
val isReadonly: Boolean get() = isReadonly()

/** The acting user of this thread; the guest when nobody is logged in. */
val loggedInUser: Entity get() = principalManager.principal ?: userService.guest

val xdLoggedInUser: XdUser get() = loggedInUser.toXd()

/** The host's security data cache. */
class SecurityDataCache {
    fun invalidate() = securityCacheContainer.invalidate()
}

val security = SecurityDataCache()

/** Per-thread marker: changes between add() and remove() are applied by the system. */
class SystemApplyEventMarker : ThreadIgnoreMarker() {
    fun add() = addIgnoreThread()

    fun remove() = removeIgnoreThread()
}

val systemApplyEventMarker = SystemApplyEventMarker()

/** The host's issue-event listener: it skips changes made by an ignored thread (host bean `eventIssueListener`). */
class EventIssueListener : ThreadIgnoreMarker()

val xdAllUsersGroup: XdUserGroup
    get() = XdUserGroup.all().filter { it.allUsersGroup eq true }.firstOrNull()
        ?: throw IllegalStateException("No all-users group: the host data is not initialized")

val xdApplicationMetaData: XdApplicationMetaData get() = XdApplicationMetaData.get()

val xdNotificationsConfig: XdNotificationsConfig get() = XdNotificationsConfig.get()
