/*
 * Refactoring step that reconciles user logins between the local database and Hub, in a direction
 * chosen by a configuration parameter. When the parameter is set, it pages through every Hub user
 * to build an id-to-login map and copies those logins onto local users, reverting any login that
 * breaks uniqueness. Otherwise it starts a background job that walks local users in batches,
 * normalizes each login and pushes it to the mapped Hub user, sleeping after each batch. The step
 * is marked applied only after the chosen path completes.
 */
package jetbrains.youtrack.ring.refactoring

import javax.ws.rs.WebApplicationException
import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.fixLogin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringSyncLoginsWithHub : XdRefactoring() {

    override val name = "Sync and normalize user login field between Youtrack and Hub"

    override fun apply(meta: XdApplicationMetaData) {
        // Only the presence of the parameter matters; its value is never read.
        if (ConfigurationParameter.getParameter("jetbrains.youtrack.ring.syncLoginsFromHub") != null) {
            updateOurLoginsFromHub()
        } else {
            postOurLoginsToHub()
        }
    }

    private fun postOurLoginsToHub() {
        startJob(Runnable {
            try {
                // top counts users already handled and is the offset of the next batch; with 1200
                // users and BATCH_SIZE 500, batches start at 0, 500 and 1000, and top ends at
                // 1200.
                var top = 0
                val users = XdUser.allUsers
                var nextBatch = users.drop(top).take(BATCH_SIZE)

                // The body runs once even with no users; an empty batch just adds zero to top.
                do {
                    val batchUpdateTime = updateUserBatch(nextBatch)
                    top += nextBatch.size
                    logger.info("Updating user logins in Hub. $top users processed")
                    // pause as long as the batch took to spread the load on Hub
                    Thread.sleep(batchUpdateTime)
                    nextBatch = users.drop(top).take(BATCH_SIZE)
                } while (nextBatch.isNotEmpty())

                logger.info("Hub logins update completed: $top users processed")
                markApplied()
            } catch (exception: Exception) {
                // Any exception, including a rethrown 403, ends the job here without markApplied.
                logger.warn("", exception)
            }
        })
    }

    private fun updateUserBatch(batch: XdQuery<out XdUser>): Long {
        val startTime = System.currentTimeMillis()
        batch.asIterable().forEach { xdUser ->
            val id = xdUser.hubUuid
            if (id == null) {
                logger.warn("Unable to post login ${xdUser.login} to Hub. No Hub mapping found to update the user.")
                return@forEach
            }

            // The login is normalized before being read, so Hub receives the fixed value.
            xdUser.fixLogin()

            val login = xdUser.login
            val user = UserJSON()
            user.login = login

            try {
                hubClient.accountsClient.userClient.updateUser(id, user)
            } catch (e: WebApplicationException) {
                // A 403 rethrows and aborts the whole job, while a 404 clears the stale Hub
                // mapping. Other statuses only skip this user.
                when (e.response.status) {
                    409 -> logger.warn("Unable to post login $login to Hub as it's not unique, skipping ")
                    403 -> {
                        logger.warn("Unable to post login $login to Hub (forbidden)")
                        throw e
                    }
                    404 -> {
                        logger.warn("Unable to post login $login to Hub due to broken mapping")
                        xdUser.hubUuid = null
                    }
                    else -> logger.warn("Unable to post login $login to Hub, skipping", e)
                }
            } catch (e: DataAccessException) {
                logger.warn("Unable to post login $login to Hub, skipping", e)
            }


        }
        // Elapsed milliseconds, which the caller uses as its pause before the next batch.
        return System.currentTimeMillis() - startTime
    }

    private fun updateOurLoginsFromHub() {
        var skip = 0
        val batchSize = 250
        // The same Filter is mutated with a new skip each round, so pages of 250 are requested at
        // offsets 0, 250, 500 and so on until an empty page returns.
        val filter = Filter().top(batchSize).skip(skip)
        var page = hubClient.accountsClient.userClient.getUserPage(filter, Partial.user(Partial.User.ID, Partial.User.LOGIN))
        val ringUsers = HashMap<String, String>()
        while (page.users.size > 0) {
            for (user in page.users) {
                // A null id or login in the response throws here and stops the step before
                // markApplied.
                ringUsers[user.id!!] = user.login!!
            }

            skip += batchSize
            filter.skip(skip)
            page = hubClient.accountsClient.userClient.getUserPage(filter, Partial.user(Partial.User.ID, Partial.User.LOGIN))
        }

        XdUser.allUsers.asIterable().forEach { xdUser ->
            val hubUuid = xdUser.hubUuid
            // Users with no Hub mapping find no entry and are skipped as having no Hub login.
            val hubLogin = ringUsers[hubUuid]
            val ytLogin = xdUser.login
            if (hubLogin == null) {
                logger.info("No hub login found for user $ytLogin, skipping")
                return@forEach
            }

            try {
                xdUser.login = hubLogin
                // Flushing per user makes a uniqueness violation surface for this user alone.
                flush()
            } catch (e: ConstraintsValidationException) {
                logger.warn("Failed to update login from Hub. '$hubLogin' is not unique, skipping.")
                // The previous login is restored after the rejected flush, and the loop moves on.
                xdUser.login = ytLogin
            }
        }

        // Unlike the posting path, this runs synchronously, so a Hub error above propagates and
        // leaves the step unmarked.
        markApplied()
    }

    companion object : KLogging() {
        private const val BATCH_SIZE = 500
    }
}
