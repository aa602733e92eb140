/*
 * Handles a POST to /token: it resolves a user from the Authorization header and returns a JSON
 * body with a message and an authenticated flag. For a logged-in user who is not a guest and has a
 * Hub uuid, it first syncs that user's data from Hub, then checks whether the user is banned.
 * Guests get only the ban check. ResponseBuilder collects the status and message along each
 * branch, and any exception becomes a 403 carrying the exception text.
 */
package jetbrains.youtrack.ring.rest

import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.persistent.isReadonly
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.charisma.persistence.customfields.userActionJobProcessor
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import jetbrains.youtrack.gaprest.filters.AuthIgnored
import jetbrains.youtrack.ring.HubReplicatingMarker
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.maintenance.eventIssueListener
import jetbrains.youtrack.ring.sync.RingUser

import jetbrains.exodus.core.execution.Job

import kotlinx.dnq.query.any
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Component

/**
 * Hub token endpoint checks the Hub token from the Authorization header.
 * The response carries information on YouTrack state after the authentication.
 */
@Component
@Path("/token")
@AuthIgnored
@Produces(MediaType.APPLICATION_JSON)
class HubTokenResource : Resource<Entity> {

    @POST
    fun postToken(@HeaderParam("Authorization") authHeader: String?): Response {
        // Starts as OK with the default message; branches overwrite only what changes, so a
        // successful unbanned login keeps the default text.
        val response = ResponseBuilder()
        try {
            val authenticatedUser = hubUuidResolver.resolveUserByAuthHeader(authHeader)
            // A null result yields 403 here, while a failure that throws is handled by the catch
            // below instead.
            if (authenticatedUser == null) {
                response.message = "Hub token is missing or invalid"
                response.status = Response.Status.FORBIDDEN
            } else if (xdLoggedInUserOrNull != null && !xdLoggedInUser.isGuest) {
                val hubUuid = xdLoggedInUser.hubUuid
                if (hubUuid != null) {
                    // A logged-in user without a Hub uuid skips syncing but still gets the ban
                    // check.
                    syncUser(hubUuid)
                }
                // When the sync was queued rather than run inline, this flag may not yet reflect
                // it.
                if (xdLoggedInUser.banned) {
                    response.banned()
                }
            } else {
                // If checkGuest yields nothing, user is null and the response falls through to the
                // guest message.
                val user = userService.checkGuest()?.toXd<XdUser>()
                if (user != null && user.banned) {
                    response.banned()
                } else {
                    response.message = "Authenticated as guest user"
                }
            }
        } catch (e: Exception) {
            // Falls back to the exception class name when there is no message, so the response
            // message is never null.
            response.message = e.message ?: e.javaClass.name
            response.status = Response.Status.FORBIDDEN
            logger.warn("Can't authorize user by Hub token", e)
        }

        return response.build()
    }

    private fun syncUser(uuid: String) {
        // Sets four ignore markers before syncing so the sync's writes skip Ring notifications,
        // rules, custom field events and system field updates; the finally block clears them even
        // if the sync throws.
        fun syncStrategy(uuid: String) {
            try {
                // avoid ring notifications for current user
                HubReplicatingMarker.suspendRingNotificationsForThread()
                // avoid any business rules invocations for current user
                ruleEngine.addIgnoreThread()
                // avoid applying custom field events to current user
                systemApplyEventMarker.add()
                // avoid impact on system fields on current user
                eventIssueListener.addIgnoreThread()
                val remoteUser = ringApi.userDAO.get(uuid)
                // A uuid that Hub does not return still yields a RingUser built from the uuid
                // alone.
                val sync = if (remoteUser == null) RingUser(uuid) else RingUser(remoteUser)
                when {
                    // In read-only mode it only resolves the user, or syncs if missing, and does
                    // not flush.
                    isReadonly -> sync.resolveOrSyncIfMissing()
                    else -> {
                        sync.resolveAndSync()
                        flush()
                    }
                }
            } finally {
                HubReplicatingMarker.resumeRingNotificationsForThread()
                ruleEngine.removeIgnoreThread()
                systemApplyEventMarker.remove()
                eventIssueListener.removeIgnoreThread()
            }
        }
        /**
         * Queues the sync as a transactional job on the user action job processor.
         */
        fun asyncStrategy(uuid: String) {
            // The job runs later on the processor, with its own transaction; failures are only
            // logged and never reach the HTTP response.
            userActionJobProcessor.queue(object : Job() {
                override fun execute() {
                    try {
                        transactional {
                            syncStrategy(uuid)
                        }
                    } catch (t: Throwable) {
                        logger.warn("Unable to sync user data with Hub on login", t)
                    }
                }
            })
        }

        // If a local user already has this uuid, the sync is queued and the response does not
        // wait; otherwise it runs inline inside the request.
        if (XdUser.all().filter { it.hubUuid eq uuid }.any()) {
            asyncStrategy(uuid)
        } else {
            syncStrategy(uuid)
        }

    }

    companion object : KLogging()

    class ResponseBuilder {
        var status = Response.Status.OK
        var message = "User sync has revealed no issues"

        fun build(): Response {
            return Response
                    .status(status)
                    .entity(TokenResponse(message, status == Response.Status.OK))
                    .build()
        }

        /**
         * Uses apply so it returns the same builder after switching to 403.
         */
        fun banned() = apply {
            status = Response.Status.FORBIDDEN
            message = "User is banned"
        }
    }

    data class TokenResponse(val message: String, val authenticated: Boolean)
}
