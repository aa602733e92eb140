/*
 * Maps Hub uuids to local projects, users, groups and roles. Each lookup first queries the store
 * for an entity whose HUB_ID equals the uuid. When Ring is enabled and nothing matches, project,
 * user and group lookups fetch the Hub object and retry with each alias id. User and group lookups
 * then fall back to a Hub-side resolver. VCS user names are sent as a Hub query, and each returned
 * id goes through resolveUser.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.jetpass.client.Filter
import jetbrains.youtrack.api.ring.HubUuidResolver
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.RingGroup
import jetbrains.youtrack.ring.sync.hubUserResolver
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import mu.KLogging
import org.springframework.stereotype.Service

@Service(value = "hubUuidResolver")
class HubUuidResolverImpl : HubUuidResolver {

    companion object : KLogging()

    // Falls back to the Hub resource's aliases when no local project has this uuid
    override fun resolveProjectByResourceUuid(hubResourceUuid: String): XdProject? {
        var project: XdProject? = resolveProjectByUuidOnly(hubResourceUuid)
        if (ringConfig.isEnabled && project == null) {
            ringApi.resourceDAO[hubResourceUuid]?.let {
                // Every alias is tried and a later match overwrites an earlier one, so the last
                // matching alias wins.
                it.aliases.forEach {
                    resolveProjectByUuidOnly(it.id)?.let {
                        project = it
                    }
                }
            }
        }
        /**
         * Null when neither the uuid nor any alias matches a local project, or when Ring is
         * disabled and the uuid alone fails.
         */
        return project
    }

    private fun resolveProjectByUuidOnly(uuid: String) =
        XdProject.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()

    /**
     * The resolver call runs inside the transaction that transactional opens.
     */
    override fun resolveUserByAuthHeader(header: String?): XdUser? = transactional {
        hubUserResolver.resolveByAuthHeader(header)
    }

    override fun findUsersByVcsUsername(name: String): List<XdUser> {
        return if (ringConfig.isEnabled) {
            try {
                val filter = Filter().apply { query("vcsUserName: {${name}}") }
                // mapNotNull drops Hub users that resolveUser cannot map to a local user; a null
                // id throws, which the catch turns into an empty list for the whole call.
                hubClient.accountsClient.userClient.getUserPage(filter, null).users.mapNotNull {
                    resolveUser(it.id!!)
                }
            } catch (e: Exception) {
                // Any failure while querying or resolving is logged and yields an empty list
                // instead of propagating.
                Companion.logger.warn("Failed to resolve Hub user by VCS user name $name", e)
                emptyList()
            }
        } else {
            emptyList()
        }
    }

    override fun resolveUser(hubUuid: String?): XdUser? {
        var user: XdUser? = null
        // A null uuid returns null without any lookup.
        if (hubUuid != null) {
            user = resolveUserByUuidOnly(hubUuid)
            if (ringConfig.isEnabled) {
                if (user == null) {
                    ringApi.userDAO[hubUuid]?.let {
                        it.aliases.forEach {
                            resolveUserByUuidOnly(it.id)?.let {
                                user = it
                            }
                        }
                    }
                }
                if (user == null) {
                    // Last resort, reached only when neither the uuid nor any alias matched a
                    // local user.
                    user = hubUserResolver.resolve(hubUuid)
                }
            }
        }
        return user
    }

    override fun resolveGroup(hubUuid: String): XdUserGroup? {
        var group: XdUserGroup? = resolveUserGroupByUuidOnly(hubUuid)
        if (ringConfig.isEnabled) {
            if (group == null) {
                ringApi.userGroupDAO[hubUuid]?.let {
                    it.aliases.forEach {
                        resolveUserGroupByUuidOnly(it.id)?.let {
                            group = it
                        }
                    }
                }
            }
            if (group == null) {
                // Same last resort for groups, reached only when no local group matched.
                group = RingGroup(hubUuid).resolve()
            }
        }
        return group
    }

    /**
     * Scans every role in memory; first throws NoSuchElementException when no role carries this
     * uuid.
     */
    override fun resolveRole(hubUuid: String): Entity =
            XdRole.all().asIterable().first { hubUuid == it.hubUuid }.entity


    private fun resolveUserGroupByUuidOnly(uuid: String) =
        XdUserGroup.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()


    fun resolveUserByUuidOnly(uuid: String): XdUser? =
        XdUser.query(PropertyEqual(HUB_ID, uuid)).firstOrNull()
}
