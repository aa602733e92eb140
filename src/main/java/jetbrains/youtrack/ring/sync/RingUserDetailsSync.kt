/*
 * Copies a Hub user's account details onto a local user. `syncUserDetails` updates login, email,
 * jabber name, full name and ban flag, while `syncGuestDetails` updates only the ban flag.
 * `syncLocale` is separate and sets the user's profile locale. A null name or ban flag leaves the
 * local value unchanged, but contacts are overwritten even with null.
 */
package jetbrains.youtrack.ring.sync

import jetbrains.charisma.service.userProfileService
import jetbrains.jetpass.api.authority.User
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isEmpty
import mu.KLogging

class RingUserDetailsSync {

    companion object : KLogging()

    fun syncUserDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: ${localUser.login}")

        syncLogin(localUser, remoteUser.login)
        syncContacts(localUser, remoteUser)
        remoteUser.name?.let { localUser.fullName = it }
        remoteUser.isBanned?.let { localUser.banned = it }

    }


    fun syncGuestDetails(localUser: XdUser, remoteUser: User) {
        logger.trace("Syncing user data: guest")
        remoteUser.isBanned?.let { localUser.banned = it }
    }

    /**
     * A null Hub login keeps the local one. A changed login is applied only when no local user
     * already has it, so logins stay distinct.
     */
    private fun syncLogin(user: XdUser, hubLogin: String?) {
        if (hubLogin == null) {
            logger.warn("Received null login for user ${user.login} from Hub. Local login will be preserved.")
            return
        }
        if (hubLogin != user.login) {
            val conflict = !XdUser.all().filter { it.login eq hubLogin }.isEmpty
            if (!conflict) {
                user.login = hubLogin
            } else {
                logger.warn("Cannnot update login field for user ${user.login}. Login value from Hub ($hubLogin) is not unique.")
            }
        }
    }

    private fun syncContacts(user: XdUser, remoteUser: User) {
        // Unlike name and ban flag, contacts are always written, so a missing profile, email or
        // jabber entry clears the local value.
        user.email = remoteUser.profile?.email?.email
        user.jabberAccountName = remoteUser.profile?.jabber?.jabber
    }

    fun syncLocale(user: XdUser, remoteUser: User) {
        val hubLocale = remoteUser.profile?.locale ?: return
        // Matching compares only the language and ignores the country; for example, a Hub locale
        // de_AT picks the first supported locale whose language is de.
        val youTrackLocale = localizer.getSupportedLocales().firstOrNull { it.locale.language == hubLocale.language }
        if (youTrackLocale == null) {
            logger.warn("Can't sync locale for user ${user.login}. No matching YouTrack locale found for Hub language [${hubLocale.language}]")
            return
        }
        userProfileService.getGeneralUserProfile(user).locale = youTrackLocale.locale
    }
}
