/*
 * Exports local users to Hub and records the Hub ids they receive. export drops users already
 * exported, preloads a login-to-id map of existing Hub users, links users whose login matches an
 * entry and sends the rest to the import client in batches of 250. When a default Hub admin exists
 * and root was not yet exported, root is merged with that admin afterwards. Errors are logged
 * rather than rethrown, so a failed run leaves the remaining users unexported.
 */
package jetbrains.youtrack.ring.export

import jetbrains.charisma.service.userService
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.importing.client.ImportClient
import jetbrains.jetpass.importing.dto.json.UserBundleJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.jetpass.rest.dto.VcsUserNameJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.adapter.UserHubSyncAdapter
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.impl.hubSecurity
import jetbrains.youtrack.ring.persistence.persistentLog
import kotlinx.dnq.toXd
import mu.KLogging
import javax.ws.rs.WebApplicationException

class HubUserExporter(val adapter: UserHubSyncAdapter, dtoBuilder: HubDtoBuilder<in XdUser, out UserJSON>) {
    companion object : KLogging()

    private val importClient = ImportClient(hubClient.accountsClientWithLongTimeouts).getUsersImportClient()
    private val userClient: UserClient = hubClient.accountsClientWithLongTimeouts.getUserClient()
    /**
     * Login to Hub id, filled only by preloadRingUsers and never cleared, so entries from an
     * earlier export call stay in it.
     */
    private val ringUsers = HashMap<String, String>()

    private val dtoBuilder: HubDtoBuilder<XdUser, UserJSON>
    init {
        /**
         * The cast turns the in/out projected builder into an invariant one, so build can take an
         * XdUser and its result can be used as a UserJSON.
         */
        this.dtoBuilder = dtoBuilder as HubDtoBuilder<XdUser, UserJSON>
    }

    fun export(items: Iterable<XdUser>) {
        val users = items.filter { !adapter.isExported(it) }
        if (users.isNotEmpty()) {
            // The Hub user list is paged in only when there is something to export.
            preloadRingUsers()
        }
        try {
            val defaultAdmin = getDefaultHubAdmin()
            // if youtrack root is not exported yet, it is merged with the default hub admin afterwards
            val firstExport = (defaultAdmin != null) && !adapter.isExported(hubSecurity.root.toXd())
            val pageSize = 250
            val batch = ArrayList<XdUser>(pageSize)
            for (user in users) {
                if (ringUsers.containsKey(user.login)) {
                    adapter.linkUserWithHub(user, ringUsers[user.login]!!)
                } else {
                    // A full batch is sent before the next user is added, so no batch exceeds 250.
                    // For example, 600 new users go out as 250 and 250 here, then 100 in the send
                    // after the loop.
                    if (batch.size == pageSize) {
                        exportBatch(batch)
                        batch.clear()
                    }
                    batch.add(user)
                }
            }
            if (batch.size > 0) {
                exportBatch(batch)
            }
            if (firstExport) {
                mergeYouTrackRootWithHubAdmin()
            }
        } catch (e: Exception) {
            persistentLog.warn("Unable to export users into hub", e)
        }
    }

    private fun exportBatch(items: List<XdUser>) {
        val bundle = UserBundleJSON()
        val jsonList = ArrayList<UserJSON>(items.size)
        val forExport = ArrayList<XdUser>(items.size)
        for (user in items) {
            val userDto = dtoBuilder.build(user)
            userDto.setDetails(userDetailJsonBuilder.getUserDetails(user))
            jsonList.add(userDto)
            forExport.add(user)
        }
        bundle.setUsers(jsonList)
        try {
            // The results are read in the same order as forExport, one per posted user.
            val importResults = importClient.post(bundle).getItems()!!
            val ids = importResults.iterator()
            transactional {
                for (user in forExport) {
                    val result = ids.next()
                    // A null id marks that user as rejected; it keeps no hubUuid and stays
                    // unexported.
                    if (result.getId() != null) {
                        persistentLog.info("Exported user %s with UUID %s".format(user.login, result.getId()))
                        user.hubUuid = result.getId()
                    } else {
                        persistentLog.warn("Can't export user %s to Hub. Error message: %s".format(user.login, result.getMessage()))
                    }
                }
                flush()
            }
        } catch (e: WebApplicationException) {
            // The batch's users get no ids, but the caller goes on with the next batch.
            logger.warn("Batch user export failed: ${e.response.readEntity(String::class.java)}", e)
        }
    }

    private fun preloadRingUsers() {
        val partial = Partial
                .user(
                        Partial.User.ID,
                        Partial.User.LOGIN
                )
        val filter = Filter().top(1000)
        var offset = 0
        val pageSize = 1000

        // Pages of 1000 are read until one comes back empty. For example, 2500 users give pages of
        // 1000, 1000 and 500, then an empty one at skip 3000, so four requests are made.
        while (true) {
            filter.skip(offset)
            offset += pageSize
            val users = userClient.getUserPage(filter, partial).items
            for (ringUser in users) {
                ringUsers[ringUser.login!!] = ringUser.id!!
            }
            if (users.isEmpty()) break
        }
    }

    private fun mergeYouTrackRootWithHubAdmin() {
        // The default admin is fetched again here instead of reusing the value from export.
        val defaultAdmin = getDefaultHubAdmin()
        if (defaultAdmin != null) {
            logger.debug("Merging YT root with Hub admin...")
            val user = userService.root.toXd<XdUser>()
            val userJson = UserJSON()
            // Only root's Hub id is set, so merge gets both accounts by id.
            userJson.setId(user.hubUuid)
            val mergedUser = ringApi.userDAO.merge(
                    listOf(userJson, defaultAdmin),
                    user.login,
                    user.fullName,
                    user.email,
                    user.jabberAccountName,
                    false)
            user.hubUuid = mergedUser.id
            // With an embedded Hub, the admin's VCS name is dropped and the first of its details
            // is deleted.
            if (ringConfig.hasEmbeddedHub()) {
                cleanupVcsUserNames(mergedUser)
                val details = defaultAdmin.details
                if (details != null) {
                    val credentials = details.iterator()
                    if (credentials.hasNext()) {
                        ringApi.userDetailsDAO.delete(credentials.next().id)
                    }
                }
            }
            logger.info("YouTrack root has been merged with Hub admin. Id: ${mergedUser.id}")
        }
    }

    private fun cleanupVcsUserNames(mergedUser: User) {
        // drop the default admin's vcs user name from the merged user
        try {
            val vcsUserNames = ArrayList<VcsUserNameJSON>()
            // Every non-null VCS name is kept except the default admin's login.
            for (vcsName in mergedUser.vcsUserNames) {
                if (vcsName != null && "default_admin_login" != vcsName.name) {
                    vcsUserNames.add(VcsUserNameJSON(vcsName))
                }
            }
            val json = UserJSON().apply {
                id = mergedUser.id
                setVCSUserNames(vcsUserNames)
            }
            // This uses the regular accounts client, not the one with long timeouts.
            hubClient.accountsClient.userClient.updateUser(mergedUser.id!!, json)
        } catch (e: Exception) {
            // A failure here is only logged; the merge is kept.
            logger.warn("Failed to cleanup vcs user names after merge", e)
        }
    }

    private fun getDefaultHubAdmin(): UserJSON? {
        // The query matches the default admin by name or by login.
        val filter = Filter().query("name: default_admin_name or login: default_admin_login")
        val partial = Partial.user(
                Partial.User.ID,
                Partial.User.DETAILS(
                        Partial.Details.ID
                )
        )
        val items = userClient.getUserPage(filter, partial).items
        // If several users match, the first one returned is used.
        return if (items.isEmpty()) null else items[0]
    }
}
