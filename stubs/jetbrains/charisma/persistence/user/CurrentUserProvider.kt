// Stand-in for the host's current-user provider (bean `currentUser`): the general profile of the acting user.
package jetbrains.charisma.persistence.user

import java.util.Locale
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class CurrentUserProvider {
    class GeneralProfile(val locale: Locale)

    /** The acting user's UI locale; the application locale when the user has none. */
    val generalProfile: GeneralProfile
        get() = GeneralProfile(transactional {
            val user = xdLoggedInUser
            XdUserProfile.all().filter { it.user eq user }.firstOrNull()?.locale
        } ?: localizer.locale)
}
