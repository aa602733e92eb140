// Stand-in for the host's application entities (metadata, profiles, special users) and their user/group/project extensions.
package jetbrains.youtrack.persistent

import java.util.Locale
import jetbrains.charisma.service.userService
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.issue.pinnedProjectsOf
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdApplicationMetaData>("ApplicationMetaData", LegacyStoreContainer) {
        /** The application locale. */
        val locale: Locale get() = localizer.locale
    }

    var logo: XdPersistentFile? by xdLink0_1(XdPersistentFile)
    /** Licence user name and key. */
    var username: String? by xdStringProp()
    var license: String? by xdStringProp()
    /** True once the installation wizard is done. */
    var setupComplete: Boolean by xdBooleanProp()
}

/** The user of a Hub service (created by ExternalServiceUserImpl.constructor). */
class XdExternalServiceUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdExternalServiceUser>("ExternalServiceUser", LegacyStoreContainer)

    var serviceId: String? by xdStringProp()
    var homeUrl: String? by xdStringProp()
}

/** A built-in user that sees every custom field. */
class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object : XdNaturalEntityType<XdSuperUser>("SuperUser", LegacyStoreContainer)
}

/** A one-time instruction: export this local project as a resource of that Hub project. */
class XdProjectExportSpec(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectExportSpec>("ProjectExportSpec", LegacyStoreContainer)

    var localProject: XdProject? by xdLink0_1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var hubProjectToExportResourceInto: String by xdRequiredStringProp()
}

class XdUserProfile(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserProfile>("UserProfile", LegacyStoreContainer)

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    private var localeTag: String? by xdStringProp(dbName = "locale")

    var locale: Locale?
        get() = localeTag?.let { Locale.forLanguageTag(it) }
        set(value) {
            localeTag = value?.toLanguageTag()
        }
}

/** Called when the host clones a project; with FLUSH the host flushes the transaction first. */
interface ProjectCloneHandler {
    val prerequisites: Prerequisites
    fun clone(source: XdProject, target: XdProject)

    enum class Prerequisites { NONE, FLUSH }
}

/** The roles granted to the user / to the group (with their projects). */
val XdUser.userRoles: XdMutableQuery<XdUserRole> by xdLink0_N(XdUserRole)

val XdUserGroup.groupRoles: XdMutableQuery<XdUserRole> by xdLink0_N(XdUserRole)

/** The user's profile, created on demand. */
val XdUser.profile: XdUserProfile
    get() = XdUserProfile.all().filter { it.user eq this@profile }.firstOrNull()
        ?: XdUserProfile.new { user = this@profile }

private var XdProject.leaderLink: XdUser? by xdLink0_1(XdUser, dbPropertyName = "leader", onTargetDelete = OnDeletePolicy.CLEAR)

/** The project leader; the root user when none is set. */
var XdProject.leader: XdUser
    get() = leaderLink ?: userService.root.toXd()
    set(value) {
        leaderLink = value
    }

/** The icon files (null: the default icon). */
var XdProject.icon: XdPersistentFile? by xdLink0_1(XdPersistentFile)

val XdUserGroup.icon: XdPersistentFile? by xdLink0_1(XdPersistentFile)

private var XdUserGroup.groupIcon: XdPersistentFile? by xdLink0_1(XdPersistentFile, dbPropertyName = "icon")

fun XdUserGroup.setIcon(icon: XdPersistentFile?) {
    groupIcon = icon
}

/** The projects the user has pinned. */
val XdUser.pinnedProjects: XdQuery<XdProject> get() = pinnedProjectsOf(this)

/** Creates, updates or removes the user's pin of this project. */
fun XdProject.setPinned(pinned: Boolean, user: XdUser) {
    val project = this
    val pin = XdProjectPin.all().filter { it.user eq user }.toList().firstOrNull { it.project == project }
    when {
        pin == null && pinned -> XdProjectPin.new { this.user = user; this.project = project; this.pinned = true }
        pin != null && !pinned -> pin.delete()
        pin != null -> pin.pinned = true
    }
}

/** Normalizes the login: trimmed, no whitespace, slashes or colons. */
fun XdUser.fixLogin() {
    val fixed = login.trim().replace(Regex("[\\s/:\\\\]+"), "_")
    if (fixed != login) login = fixed.ifEmpty { "user" }
}
