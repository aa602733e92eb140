// Stand-in for the host's user services: the built-in users, group membership and user profiles.
package jetbrains.charisma.service

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

class UserService {
    /** The guest user (created if missing). */
    val guest: Entity get() = checkGuest()

    /** The root (administrator) user. */
    val root: Entity
        get() = (XdUser.all().filter { it.root eq true }.firstOrNull() ?: throw IllegalStateException("No root user: the host data is not initialized")).entity

    fun checkGuest(): Entity = (XdUser.all().filter { it.isGuest eq true }.firstOrNull() ?: XdUser.new {
        login = "guest"
        fullName = "Guest"
        isGuest = true
    }).entity

    fun createRoot(login: String, password: String, fullname: String) {
        XdUser.new {
            this.login = login
            fullName = fullname
            root = true
            PrimitiveAssociationSemantics.setHashed(entity, "password", password)
        }
    }

    /** Sets the root user's login and password and unbans it. */
    fun restoreRoot(login: String, password: String) {
        root.toXd<XdUser>().apply {
            this.login = login
            banned = false
            PrimitiveAssociationSemantics.setHashed(entity, "password", password)
        }
    }

    fun addToGroup(user: Entity, group: Entity) = user.toXd<XdUser>().groups.add(group.toXd<XdUserGroup>())

    fun removeFromGroup(user: Entity, group: Entity) = user.toXd<XdUser>().groups.remove(group.toXd<XdUserGroup>())
}

val userService = UserService()

class UserProfileService {
    fun getGeneralUserProfile(user: XdUser): XdUserProfile = user.profile
}

val userProfileService = UserProfileService()
