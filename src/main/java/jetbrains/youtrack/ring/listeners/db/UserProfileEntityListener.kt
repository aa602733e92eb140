/*
 * Sends a profile update to Hub only when its locale changed; added and removed profiles reach no
 * override.
 */
package jetbrains.youtrack.ring.listeners.db

import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.export.dto.UpdateUserHubDtoBuilder
import kotlinx.dnq.util.hasChanges

class UserProfileEntityListener : HubReplicatingXdEntityAdapter<XdUserProfile>() {
    override fun updated(old: XdUserProfile, current: XdUserProfile) {
        // The DTO builder is seeded from old's user, and the update is applied with current's
        // user.
        hubAdapterFactory.getUserAdapter(UpdateUserHubDtoBuilder(old.user)).update(current.user)
    }

    override fun areChangesInterestingForHub(old: XdUserProfile, current: XdUserProfile): Boolean {
        // Any other profile edit returns false, so it gets neither the read-only check nor the
        // update.
        return old hasChanges XdUserProfile::locale
    }
}
