/*
 * Keeps each user's pinned projects and their Hub favorite projects in step, and picks the
 * direction by whether the Hub is embedded. With an embedded Hub, local pins are pushed to Hub
 * favorites inside a job passed to startJob. Otherwise, Hub favorites are copied into local pins.
 * Both directions walk Hub users through processPages in batches of 250. markApplied runs once,
 * after the chosen direction has been called.
 */
package jetbrains.youtrack.ring.refactoring

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.pinnedProjects
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingUser
import jetbrains.youtrack.ring.sync.hubUserResolver
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

@Component("refactoringSyncProjectPinStatus")
class RefactoringSyncProjectPinStatus : XdRefactoring() {
    companion object : KLogging() {
    }

    override fun apply(meta: XdApplicationMetaData) {
        if (ringConfig.hasEmbeddedHub()) {
            migrateYouTrackPinToHub()
        } else {
            migrateHubFavoriteToYouTrack()
        }
        markApplied()
    }

    /**
     * Pages through all Hub users by moving skip forward by the size of each returned page, so
     * process gets each non-empty page in order.
     */
    private fun processPages(process: (UserClient.Page) -> Unit) {
        var skip = 0
        val batchSize = 250
        val filter = Filter().top(batchSize)
        while (true) {
            filter.skip(skip)
            val page = hubClient.accountsClient.userClient.getUserPage(filter, RingUser.SYNC_PARTIAL)
            // An empty page is the only way out of the loop.
            if (page.users.size <= 0) return
            process(page)
            skip += page.users.size
            logger.info("Updating favorite projects. ${skip} users processed")
            filter.skip(skip)
        }
    }

    private fun migrateHubFavoriteToYouTrack() {
        processPages { page ->
            for (hubUser in page.users) {
                val localUser = XdUser.filter { it.hubUuid eq hubUser.id }.firstOrNull() ?: continue
                // Keyed by Hub project id so each Hub favorite can be looked up among the local
                // pins. Local pins that are not Hub favorites are left pinned.
                val pinned = localUser.pinnedProjects.asIterable().associateByTo(LinkedHashMap()) { hubUuidCache.getProjectId(it.entity) }
                hubUser.favoriteProjects?.forEach {
                    val key = it.id!!
                    // remove returns null only when no pinned project maps to this favorite. For
                    // example, with favorites {A, B} and pins {A}, only B's local projects get
                    // pinned.
                    if (pinned.remove(key) == null) {
                        // pin every local project mapped to this Hub favorite
                        hubUuidCache.getProjects(key).forEach {
                            it.toXd<XdProject>().setPinned(true, localUser)
                        }
                    }
                }
            }
        }
    }

    private fun migrateYouTrackPinToHub() {
        startJob(Runnable {
            try {
                processPages { page ->
                    val batchUpdateTime = updateUserBatch(page)
                    // Pauses for as long as the batch took, so a 3-second batch is followed by a
                    // 3-second pause.
                    Thread.sleep(batchUpdateTime)
                }
            } catch (e: Exception) {
                // Any exception stops the remaining pages and is only logged.
                logger.warn("", e)
            }
        })
    }

    /**
     * Makes the user's Hub favorites match their local pins by adding pinned projects that are
     * missing and removing favorites that are not pinned. Returns the elapsed milliseconds.
     */
    private fun updateUserBatch(batch: UserClient.Page): Long {
        val startTime = System.currentTimeMillis()
        for (user in batch.users) {
            val ytUser = hubUserResolver.resolve(user.id!!) ?: continue
            val pinned = ytUser.pinnedProjects.toList()
            val favoriteProjects = user.favoriteProjects
            // A user whose favorite list is null is skipped, so their pins are not pushed to Hub.
            if (favoriteProjects == null) continue
            val favorite = favoriteProjects.associateBy { it.id!! }.toMutableMap()
            try {
                val client = hubClient.accountsClient.userClient.getFavoriteProjectsClient(user.id!!)
                for (pinnedProject in pinned) {
                    val hubProjectId = hubUuidCache.getProjectId(pinnedProject.entity)
                    if (!favorite.containsKey(hubProjectId)) {
                        val json = ProjectJSON()
                        json.id = hubProjectId
                        client.addFavoriteProject(json, null)
                    }
                    // Leaves only favorites with no local pin. For example, favorites {A, B} and
                    // pins {A, C} add C and then remove B.
                    favorite.remove(hubProjectId)
                }
                for (key in favorite.keys) {
                    client.removeFavoriteProject(key)
                }
            } catch (e: WebApplicationException) {
                val response = e.response
                // Other error statuses are logged with the exception. The loop then goes on to the
                // next user in both cases.
                if (response.status == 404) {
                    //broken user mapping between hub and YouTrack.
                    logger.warn("Unable to post user ${ytUser.login} to Hub due to broken mapping")
                    continue
                }
                logger.warn("Unable to post user ${ytUser.login} to Hub, skipping", e)
            }
        }
        return System.currentTimeMillis() - startTime
    }
}
