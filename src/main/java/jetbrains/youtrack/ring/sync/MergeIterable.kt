/*
 * Collects the local users or groups that a Hub entity stands for and tags each one with a merge
 * marker saying how it should be handled. Calling iterator() runs the lookups. First, every local
 * entity whose hub UUID equals the Hub entity's own id is found and marked MERGE. Then, for each
 * alias, only the first local entity with that alias UUID is found and marked with the alias
 * action. Subclasses supply only the two lookups by UUID, and the results are read back later
 * through the marker extensions.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.charisma.service.userService
import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import mu.KLogging

abstract class MergeIterable<T : XdEntity>(private val hubEntity: IdItem, private val type: String) : Iterable<T> {
    companion object : KLogging() {
        fun user(hubUser: User) = UserIterable(hubUser)
        fun guest(hubUser: User) = GuestIterable(hubUser)
        fun group(hubGroup: UserGroup) = GroupIterable(hubGroup)
        fun team(hubTeam: ProjectTeam) = TeamIterable(hubTeam)
    }

    override fun iterator(): Iterator<T> {
        // linkedById() runs before linkedByAliases(), so an alias action overwrites MERGE on an
        // entity matched both ways. For example, an entity whose UUID equals the Hub id and also
        // an alias with action DELETE ends up marked DELETE. The union keeps the id matches first.
        val resolved = (linkedById() union linkedByAliases()).distinct()
        if (hubEntity.aliases.isNotEmpty()) {
            logger.debug { "Received aliases for ${format(hubEntity)}: ${hubEntity.aliases.map { "${it.id} - ${it.action}" }}" }
            logger.debug { "Resolved local entities for ${format(hubEntity)}: ${resolved.map { "${it.entityId} - ${it.getMergeMarker()}" }}" }
        }
        return resolved.iterator()
    }

    /**
     * Each entity found by the Hub id gets MERGE, even when there are several.
     */
    private fun linkedById() = resolveAllByUuid(hubEntity.id).also { matchById ->
                                                       matchById.forEach { it.setMergeMarker("MERGE") }
                                                   }

    /**
     * Aliases whose UUID finds no local entity are dropped by mapNotNull, and a null alias list
     * gives an empty list.
     */
    private fun linkedByAliases() = hubEntity.aliases?.mapNotNull { alias ->
        resolveFirstByUuid(alias.id).also {
            // This warning is logged even when the alias resolves to nothing.
            if (alias.action == null) {
                logger.warn("Alias ${alias.id} for ${format(hubEntity)} has no action defined. Defaulting to 'MERGE'.")
            }
            it?.setMergeMarker(alias.action ?: "MERGE")
        }
    } ?: listOf()

    private fun format(idItem: IdItem) = "$type [${idItem.id}]"

    /**
     * Subclasses implement these two lookups; aliases use the single-result one and the Hub id
     * uses the all-results one.
     */
    protected abstract fun resolveFirstByUuid(uuid: String): T?

    protected abstract fun resolveAllByUuid(uuid: String): Iterable<T>

    open class UserIterable(hubUser: User) : MergeIterable<XdUser>(hubUser, "User") {
        // hubUuidResolver must be a HubUuidResolverImpl, or this cast throws ClassCastException.
        override fun resolveFirstByUuid(uuid: String): XdUser? = (hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(uuid)

        override fun resolveAllByUuid(uuid: String) = XdUser.all().filter { it.hubUuid eq uuid }.toList()
    }

    class GuestIterable(hubUser: User) : UserIterable(hubUser) {
        /**
         * The guest user is always added to the id matches, so it is marked MERGE whatever its hub
         * UUID is.
         */
        override fun resolveAllByUuid(uuid: String) = super.resolveAllByUuid(uuid).plus(userService.guest.toXd<XdUser>()).distinct()
    }

    open class GroupIterable(hubGroup: IdItem) : MergeIterable<XdUserGroup>(hubGroup, "User Group") {
        override fun resolveFirstByUuid(uuid: String) = XdUserGroup.all().filter { it.hubUuid eq uuid }.firstOrNull()

        override fun resolveAllByUuid(uuid: String) = XdUserGroup.all().filter { it.hubUuid eq uuid }.toList()
    }

    /**
     * Teams are resolved against user groups exactly like groups, and their log lines say "User
     * Group".
     */
    class TeamIterable(hubTeam: ProjectTeam) : GroupIterable(hubTeam)
}
