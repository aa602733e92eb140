/*
 * Builds the custom-field permission data for every user in its constructor, using permissions
 * read from Hub. Users without a Hub id, or with an id Hub does not know, are skipped. Users whose
 * Hub handles are equal share one HubPermissionsData object through the inherited permissions map.
 * All data objects share a single ProjectCustomFieldsSnapshot. Super users are added last and all
 * map to one shared SuperUserHubPermissionsData.
 */
package jetbrains.youtrack.ring.cache

import jetbrains.charisma.persistence.user.BaseUserPermissionsCacheData
import jetbrains.charisma.persistence.user.ProjectCustomFieldsSnapshot
import jetbrains.jetpass.dao.api.permissionCache.Handler
import jetbrains.jetpass.dao.api.permissionCache.StringInterner
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid

import kotlinx.dnq.query.toList

import mu.KLogging

class HubPermissionsCacheData(interner: StringInterner) : BaseUserPermissionsCacheData() {
    init {
        logger.debug("Rebuilding Hub-based custom field permission cache...")
        val time = System.currentTimeMillis()
        // One snapshot is shared by every data object built here, including the super-user one.
        val pcfSnapshot = ProjectCustomFieldsSnapshot()
        var counter = 0
        for (user in XdUser.all().asIterable()) {
            try {
                val ringUserId = user.hubUuid
                if (ringUserId == null) {
                    // Service and system users without a Hub id are skipped without an error log.
                    if (!(user.isService() || user.isSystem())) {
                        logger.error("User ${user.login} is not associated with hub.")
                    }
                    continue
                }
                // Counts every user that has a Hub id, including those skipped later as unknown or
                // failing. The final log reports this count.
                counter++
                val ringUser = ringApi.userDAO[ringUserId]
                if (ringUser == null) {
                    logger.error("User ${user.login} has ring id $ringUserId unknown to Hub")
                    continue
                }
                val handle = Handler(ringUser, interner)
                // If an equal handle was already seen, the earlier data object is reused. For
                // example, a second user with the same handle as the first gets the first user's
                // data.
                if (permissions.containsKey(handle)) {
                    userPermissions.put(ringUserId, permissions[handle])
                    continue
                }
                val data = HubPermissionsData(ringUserId, pcfSnapshot)
                userPermissions.put(ringUserId, data)
                permissions[handle] = data
            } catch (e: Exception) {
                // A failure is logged and the loop continues, so that user gets no entry.
                logger.warn("Failed to build permission cache record for user ${user.hubUuid}", e)
            }
        }
        val superUserData = SuperUserHubPermissionsData(pcfSnapshot)
        // Runs after the user loop and keys entries with getUserKey, so a super-user entry
        // replaces any entry stored earlier under the same key.
        for (superUser in XdSuperUser.all().toList()) {
            userPermissions[getUserKey(superUser.entity)] = superUserData
        }
        logger.info("Custom field permission cache for $counter users built in ${System.currentTimeMillis() - time} ms")
    }

    companion object : KLogging()
}
