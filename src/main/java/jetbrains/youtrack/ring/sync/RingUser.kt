/*
 * Resolves a Hub account, given by id or as an already fetched User, to a local XdUser, then
 * mirrors the account's details, group and team memberships and favorite projects onto it. When
 * only the id is given, the remote User is fetched once with SYNC_PARTIAL. resolveAndSync picks
 * guest merging, candidate merging or import, runs the detail sync, then the group, team and pin
 * sync, and stores the Hub id last. UserImportSpec and createUniqueUser cover the case where no
 * local candidate exists.
 */
package jetbrains.youtrack.ring.sync

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.pinnedProjects
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.setPinned
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.impl.HubUuidResolverImpl
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import mu.KLogging
import org.apache.commons.lang.RandomStringUtils

class RingUser(private val remoteUserId: String) {
    lateinit var remoteUser: User

    constructor(user: User): this(user.id) {
        remoteUser = user
    }

    /**
     * A user already linked by Hub uuid is returned at once, with no Hub request and no detail
     * sync; only an unlinked id goes through the full fetch and sync.
     */
    fun resolveOrSyncIfMissing(): XdUser? {
        val resolver = hubUuidResolver as HubUuidResolverImpl
        return resolver.resolveUserByUuidOnly(remoteUserId) ?: resolveAndSync()
    }

    fun resolveAndSync() = resolveAndSync(false)

    fun resolveAndSyncWithLocale() = resolveAndSync(true)

    /**
     * Returns null only when the remote user cannot be fetched. Guests are merged and synced by
     * the guest path; other accounts are resolved from merge candidates, and their locale is
     * synced only when withLocale is true.
     */
    private fun resolveAndSync(withLocale: Boolean): XdUser? {
        // The helper returns true on failure, so true here means Hub returned no user for
        // remoteUserId.
        if (ensureRemoteUserInited()) return null
        val localUser = when {
            remoteUser.isGuest == true -> {
                val merger = RingUserMerger()
                val guestUser = merger.merge(MergeIterable.guest(remoteUser))
                val sync = RingUserDetailsSync()
                sync.syncGuestDetails(guestUser, remoteUser)
                guestUser
            }
            else -> {
                val localUser = resolveUser(remoteUser)
                val userDetailSync = RingUserDetailsSync()
                userDetailSync.syncUserDetails(localUser, remoteUser)
                if (withLocale) {
                    userDetailSync.syncLocale(localUser, remoteUser)
                }
                localUser
            }
        }
        syncUserGroups(localUser, remoteUser)
        syncTeams(localUser, remoteUser)
        syncPinnedProjects(localUser)
        localUser.hubUuid = remoteUser.id
        return localUser
    }

    /**
     * The isInitialized check skips the Hub request when the User was passed to the secondary
     * constructor, and keeps a fetched user for later calls.
     */
    private fun ensureRemoteUserInited(): Boolean {
        if (!this::remoteUser.isInitialized) {
            val hubUser: User? = hubClient.accountsClient.userClient.getUser(remoteUserId, SYNC_PARTIAL)
            if (hubUser == null) {
                return true
            }
            remoteUser = hubUser
        }
        return false
    }

    /**
     * With no merge candidates the account is imported through hubImportSynchronizer using
     * UserImportSpec; otherwise all candidates are merged into one local user.
     */
    private fun resolveUser(remoteUser: User): XdUser {
        val candidates = MergeIterable.user(remoteUser)
        return when {
            candidates.isEmpty -> {
                hubImportSynchronizer.doImport(UserImportSpec())
            }
            else -> {
                val merger = RingUserMerger()
                merger.merge(candidates)
            }
        }
    }

    /**
     * Current pins are keyed by project Hub id. Each remote favorite already pinned is removed
     * from the map, and the others are pinned. Whatever is left is unpinned. Example: local {A,
     * B}, remote {B, C}: C is pinned, B stays, A is unpinned. A pinned project with no Hub id
     * never enters the map, so it is left pinned.
     */
    private fun syncPinnedProjects(user: XdUser) {
        ensureRemoteUserInited()
        val currentPinned = LinkedHashMap<String, XdProject>()
        for (project in user.pinnedProjects.asIterable()) {
            hubUuidCache.getProjectId(project.entity)?.let { currentPinned[it] = project }
        }
        remoteUser.favoriteProjects?.forEach { remoteProject ->
            val id = remoteProject.id!!
            if (currentPinned.remove(id) == null) {
                hubUuidCache.getProjects(id).forEach { project ->
                    project.toXd<XdProject>().setPinned(true, user)
                }
            }
        }
        currentPinned.values.forEach { project ->
            project.setPinned(false, user)
        }
    }

    /**
     * Only Hub-linked, non-team groups take part, so groups without a Hub uuid are never removed
     * here. A null remote group list counts as empty and drops every Hub-linked group.
     */
    private fun syncUserGroups(user: XdUser, remoteUser: User) {
        val userGroups = user.groups.asIterable()
                .filter { userGroup ->
                    if (userGroup.hubUuid == null) {
                        false
                    } else {
                        !userGroup.isTeam
                    }
                }
        doSyncGroups(user, remoteUser.groups?.map { it.id }?.toSet() ?: emptySet(), userGroups)
    }

    /**
     * Teams are matched against the user's transitive teams instead of direct groups.
     */
    private fun syncTeams(user: XdUser, remoteUser: User) {
        val groupsToSync = user.groups
                        .asIterable()
                        .filter { it.hubUuid != null && it.isTeam }
        doSyncGroups(user, remoteUser.transitiveTeams?.map { it.id }?.toSet() ?: emptySet(), groupsToSync)
    }

    /**
     * First removes local groups whose Hub id is not remote, then adds remote ids not yet linked.
     * Example: local {g1, g2}, remote {g2, g3}: g1 is removed and g3 is added if a non-removed
     * XdUserGroup has that hubUuid; otherwise g3 is skipped.
     */
    private fun doSyncGroups(user: XdUser, remoteIds: Set<String>, userGroups: List<XdUserGroup>) {
        val localIds = LinkedHashSet<String?>()

        userGroups.forEach {
            val id = it.hubUuid
            localIds.add(id)
            if (!remoteIds.contains(id)) {
                user.groups.remove(it)
            }
        }

        remoteIds.forEach { rid ->
            if (!localIds.contains(rid)) {
                val userGroup = XdUserGroup.filter { it.hubUuid eq rid }.firstOrNull()
                if (userGroup != null && !userGroup.isRemoved) {
                    user.groups.add(userGroup)
                }
            }
        }
    }

    /**
     * doImport creates the user with a free login, links it to the Hub id and calls syncNow;
     * findAlreadyImported returns the user linked to that id or throws.
     */
    inner class UserImportSpec : HubImportSynchronizer.ImportSpec<XdUser>(remoteUser.id) {
        override fun doImport(): XdUser {
            val user = createUniqueUser(remoteUser.login, remoteUser.name, remoteUser.profile?.email?.email)
            user.hubUuid = remoteUser.id
            ringApi.syncNow()

            return user
        }

        override fun findAlreadyImported(): XdUser? {
            return (hubUuidResolver as HubUuidResolverImpl).resolveUserByUuidOnly(remoteUser.id)
                    ?: throw IllegalStateException("Failed to import user account from Hub, giving up")
        }
    }

    companion object : KLogging() {
        /**
         * These are the only account fields fetched; resolveAndSync and the group, team and pin
         * sync read them.
         */
        val SYNC_PARTIAL = Partial.user(
                Partial.User.ID,
                Partial.User.LOGIN,
                Partial.User.NAME,
                Partial.User.BANNED,
                Partial.User.GUEST,
                Partial.User.PROFILE(),
                Partial.User.GROUPS(
                        Partial.UserGroup.ID,
                        Partial.UserGroup.ALIASES(
                                Partial.Alias.ID
                        )
                ),
                Partial.User.TRANSITIVE_TEAMS(
                        Partial.ProjectTeam.ID
                ),
                Partial.User.DETAILS(
                        Partial.Details.ID
                ),
                Partial.User.ALIASES(
                        Partial.Alias.ID,
                        Partial.Alias.ACTION
                ),
                Partial.User.FAVORITE_PROJECTS(Partial.Project.ID)
        )

        /**
         * The suffix is always added to the original login, not stacked: if "jdoe" is taken, each
         * retry tries "jdoe" plus four random alphanumerics until no user holds it.
         */
        internal fun createUniqueUser(login: String, fullName: String, email: String?): XdUser {
            var checkLogin = login
            // append a random suffix until the login is not taken
            while (XdUser.query(XdUser::login eq checkLogin).isNotEmpty) {
                checkLogin = login + RandomStringUtils.randomAlphanumeric(4)
            }

            logger.debug { "Create user [$checkLogin]" }
            return XdUser.new {
                this.login = checkLogin
                this.email = email
                this.fullName = fullName
                // The account gets a generated password stored hashed.
                PrimitiveAssociationSemantics.setHashed(entity, "password", PasswordGenerator.generate())
            }
        }
    }
}
