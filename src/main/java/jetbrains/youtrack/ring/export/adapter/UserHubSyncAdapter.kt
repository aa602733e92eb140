/*
 * Exports local users to Hub and keeps them linked. add builds a UserJSON through the injected
 * dtoBuilder and creates the Hub user. It recovers from a 409 by linking to the Hub user with the
 * same login, and from a 403 by banning the user and trying once more. Linking pushes local data
 * onto the Hub user and stores the Hub id in hubUuid, which update relies on; remove always
 * refuses. bulkExport passes all users to HubUserExporter along with this adapter, then syncs the
 * guest user.
 */
package jetbrains.youtrack.ring.export.adapter

import javax.ws.rs.WebApplicationException

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.UserClient
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.HubUserExporter
import jetbrains.youtrack.ring.export.SuccessExportResult
import jetbrains.youtrack.ring.export.dto.HubDtoBuilder
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import mu.KLogging

class UserHubSyncAdapter(private val dtoBuilder: HubDtoBuilder<in XdUser, out UserJSON>) : XdEntityHubSyncAdapter<XdUser>() {

    private val userClient: UserClient
        get() = hubClient.accountsClient.userClient

    override fun add(youtrackEntity: XdUser): HubExportResult {
        // Holds the last caught exception so that the failure result can report it when neither
        // recovery path returns.
        var exception: Exception? = null
        try {
            return doExport(youtrackEntity)
        } catch (e: WebApplicationException) {
            exception = e
            if (e.response.status == 409) {
                // If the 409 lookup finds no Hub user with this login, control falls through to
                // the failure result.
                val filter = Filter().query("login: ${youtrackEntity.login}")
                val json = userClient.getUserPage(filter, null).items.firstOrNull()
                if (json != null) {
                    return linkUserWithHub(youtrackEntity, json.id!!)
                }
            } else if (e.response.status == 403 ) {
                logger.warn("Got 403 from Hub on user export, will try once again with user ${youtrackEntity.login} banned")
                youtrackEntity.banned = true
                // This second attempt runs inside the catch block, so an exception it throws
                // propagates to the caller instead of becoming a failure result.
                return doExport(youtrackEntity)
            }
        } catch (e: Exception) {
            exception = e
        }

        return FailureExportResult("Following user cannot be exported to hub: ${youtrackEntity.login}", exception)
    }

    private fun doExport(user: XdUser): SuccessExportResult = dtoBuilder.build(user).run {
        val ringId = retry { userClient.createUser(this, null).id }
        // The id is stored before syncNow and before the non-null assertion in the result.
        user.hubUuid = ringId
        ringApi.syncNow()
        return SuccessExportResult(ringId!!, "User ${user.login} exported into Hub")
    }

    fun linkUserWithHub(user: XdUser, ringId: String): HubExportResult {
        try {
            dtoBuilder.build(user).also {
                // For non-root users on a non-hosted installation, the Hub ban state replaces the
                // local one; in every other case the local ban state is sent to Hub.
                if (!user.root && !ConfigurationUtil.isYoutrackHosted()) {
                    user.banned = ringApi.userDAO.get(ringId)!!.isBanned!!
                }
                it.banned = user.banned
                retry { ringApi.userDAO.update(ringId, it) }
            }
        } catch (e: Exception) {
            // if the update fails, the user is still linked with Hub
            persistentLog.warn("Got an error while linking user with Hub. His/her local data will be discarded.", e)
        }
        // This runs even when the update above failed, so the user is linked with ringId either
        // way.
        user.hubUuid = ringId
        return SuccessExportResult(ringId, "User ${user.login} linked with an existing Hub user")
    }

    override fun bulkExport(entities: Iterable<XdUser>) {
        // HubUserExporter receives this adapter. Afterwards the guest must already have a hubUuid,
        // because the sync below requires it.
        HubUserExporter(this, dtoBuilder).export(entities)
        // sync the guest user with Hub
        RingUser(security.guest.toXd<XdEntity>().hubUuidNotNull).resolveAndSync()
    }

    override fun update(youtrackEntity: XdUser) {
        userClient.updateUser(youtrackEntity.hubUuidNotNull, dtoBuilder.build(youtrackEntity))
    }

    /**
     * Hub users can't be removed from here, they should be removed via Hub.
     *
     * @param youtrackEntity the user to be removed.
     */
    override fun remove(youtrackEntity: XdUser) {
        throw UnsupportedOperationException("Hub users should be removed via Hub")
    }

    companion object : KLogging()
}
