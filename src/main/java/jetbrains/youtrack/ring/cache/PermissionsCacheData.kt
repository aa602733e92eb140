/*
 * Builds a cache that maps each user's Hub id to permission data for project custom fields. The
 * no-argument constructor takes a fresh field snapshot and computes entries for every user. The
 * second constructor reuses another instance's map and recomputes only the given users. In
 * calculate, users whose Handler keys are equal share one CustomFieldAccessHandler, and equal
 * handlers share one HubPermissionsData. All super users share one SuperUserHubPermissionsData.
 */
package jetbrains.youtrack.ring.cache

import java.util.concurrent.ConcurrentHashMap

import jetbrains.charisma.ring.ringDataStore
import jetbrains.jetpass.dao.api.permissionCache.Handler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.beans.factory.BeanCreationNotAllowedException

class PermissionsCacheData {
    private val pcfSnapshot: ProjectCustomFieldsSnapshot
    /**
     * Regular users are keyed by Hub uuid and super users by userKey; a ConcurrentHashMap, so
     * entries can be replaced while other threads read it.
     */
    internal val userPermissions: MutableMap<String, BasePermissionsData>

    companion object : KLogging()

    constructor() {
        val time = System.currentTimeMillis()
        logger.debug("Rebuilding Hub-based custom field permission cache...")
        userPermissions = ConcurrentHashMap()
        // Must be assigned before calculate runs, because calculate passes pcfSnapshot into every
        // handler and data object it creates.
        pcfSnapshot = ProjectCustomFieldsSnapshot()
        logger.debug { "Custom field snapshot built in " + (System.currentTimeMillis() - time) + " ms" }
        calculate(XdUser.getAllUsers().asSequence())
    }

    constructor(source: PermissionsCacheData, recalculateFor: Sequence<XdUser>) {
        logger.debug("Updating Hub-based custom field permission cache incrementally...")
        // Shares the source's map; only the recalculated users' entries are replaced
        userPermissions = source.userPermissions
        pcfSnapshot = ProjectCustomFieldsSnapshot()
        calculate(recalculateFor)
    }

    private fun calculate(users: Sequence<XdUser>) {
        val time = System.currentTimeMillis()
        val interner = customFieldPermissionCacheInterner
        // These dedup maps are local, so sharing between users only happens within one calculate
        // call.
        val roughHandles = HashMap<Handler, CustomFieldAccessHandler>()
        val fineHandles = HashMap<CustomFieldAccessHandler, BasePermissionsData>()
        var counter = 0

        for (user in users) {
            try {
                val ringUserId = user.hubUuid
                // Users without a Hub uuid get no entry; the error is logged only for accounts
                // that are neither service nor system users.
                if (ringUserId == null) {
                    if (!user.isService && !user.isSystem) {
                        logger.error("User " + user.login + " is not associated with hub.")
                    }
                    continue
                }
                // Counts every user with a Hub uuid, including ones later skipped as unknown to
                // Hub or failing with an exception.
                counter++
                val ringUser = ringApi.userDAO[ringUserId]
                if (ringUser == null) {
                    logger.error("User " + user.login + " has ring id " + ringUserId + " unknown to Hub")
                    continue
                }
                val handle = Handler(ringUser, interner)
                // The handler is built from the first user seen with this Handler key; later users
                // with an equal key reuse it unchanged.
                val fieldHandle = roughHandles.getOrPut(handle) { CustomFieldAccessHandler(user, ringUser, pcfSnapshot, interner) }
                val data = fineHandles.getOrPut(fieldHandle) { HubPermissionsData(ringUserId, user.entityId, pcfSnapshot) }
                userPermissions[ringUserId] = data
            } catch (e: BeanCreationNotAllowedException) {
                throw e
            } catch (e: Exception) {
                logger.warn("Failed to build permission cache record for user " + user.hubUuid, e)
            }

        }

        val superUserData = SuperUserHubPermissionsData(pcfSnapshot)
        for (superUser in XdSuperUser.all().toList()) {
            // Written after the user loop, so this overwrites any regular entry under the same
            // key; it runs on every incremental update too.
            userPermissions[superUser.userKey] = superUserData
        }

        logger.info("Custom field permission cache for $counter users built in " +
                (System.currentTimeMillis() - time) + " ms")

        logger.debug {
            "CFPC: [Field snapshots: " + pcfSnapshot.projectCustomFields.size +
                    ", Rough handles: " + roughHandles.size +
                    ", Fine handles: " + fineHandles.size + "]"
        }

    }
}

val XdUser?.userKey: String
    get() = if (this != null) ringDataStore.getUserRingId(this) ?: login else ""
