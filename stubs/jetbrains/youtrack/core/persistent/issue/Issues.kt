// Stand-in for the host's project, project pin and issue entities: the members the module calls.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project", LegacyStoreContainer)

    var name: String by xdRequiredStringProp(unique = true)
    var shortName: String by xdRequiredStringProp(unique = true)
    var description: String? by xdStringProp()
    var archived: Boolean by xdBooleanProp()
    var fieldsSorted: Boolean by xdBooleanProp()

    val displayName: String get() = name
}

/** A user's pin of a project. */
class XdProjectPin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectPin>("ProjectPin", LegacyStoreContainer)

    var user: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var pinned: Boolean by xdBooleanProp()
}

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue", LegacyStoreContainer)

    var reporter: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

/** The projects the user has pinned. */
val XdUser.pinnedProjects: XdQuery<XdProject> get() = pinnedProjectsOf(this)

fun pinnedProjectsOf(user: XdUser): XdQuery<XdProject> =
    XdProjectPin.all().filter { it.user eq user }.toList().filter { it.pinned }.map { it.project.entity }.asQuery(XdProject)
