/*
 * Stores Hub identifiers on persistent entities as extra string properties, and marks user groups
 * as the teams of Hub projects. An entity's Hub id is stored under HUB_ID. A permission's Hub id
 * is stored on the ring settings entity under a key built from the permission name. A team group
 * stores its Hub project uuid under TEAM_FOR_PROJECT. To go from a project to its team, the code
 * asks hubUuidCache for the project's Hub id, then queries UserGroup entities for that marker
 * value.
 */
package jetbrains.youtrack.ring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission

import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.xdStringProp

const val TEAM_FOR_PROJECT = "\$\$teamForProject\$\$"

const val HUB_ID = "\$\$hubId\$\$"

/**
 * A null value means the entity is not linked to Hub.
 */
var XdEntity.hubUuid: String? by xdStringProp(dbName = HUB_ID)

val XdEntity.hubUuidNotNull: String
    get() {
        // Throws instead of returning null, so callers that need a linked entity fail at once,
        // with the entity type and id in the message.
        return hubUuid ?: throw IllegalArgumentException("${entity.type} $entityId is not associated with Hub")
    }

/**
 * Reads the same HUB_ID property from a raw Entity and turns any stored value into a String.
 */
val Entity.hubUuid: String?
    get() = PrimitiveAssociationSemantics.get<Any>(this, HUB_ID, String::class.java)?.toString()

val Permission.hubUuidNotNull: String
    get() = hubUuid
            ?: throw IllegalArgumentException("Permission $name is not associated with hub")

// Hub ids of permissions are kept as properties of the ring settings entity
var Permission.hubUuid: String?
    get() = PrimitiveAssociationSemantics.get<Any>(ringSettings.entity, "\$\$permission_$name\$\$", String::class.java)?.toString()
    set(value) {
        // The key contains the permission name, so each permission gets its own property on the
        // single settings entity.
        PrimitiveAssociationSemantics.set(ringSettings.entity, "\$\$permission_$name\$\$", value, String::class.java)
    }

/**
 * Null means the group is a regular group, not a team.
 */
val XdUserGroup.teamHubProjectUuid: String?
    get() = PrimitiveAssociationSemantics.get<String>(entity, TEAM_FOR_PROJECT, String::class.java, null)

/**
 * If the cache returns several projects for the uuid, the first is used; if it returns none, the
 * result is null.
 */
val XdUserGroup.teamHubProject: XdProject?
    get() = teamHubProjectUuid?.let { uuid ->
        hubUuidCache.getProjects(uuid).firstOrNull()?.toXd<XdProject>()
    }

fun XdUserGroup.markAsTeam(projectUuid: String) {
    PrimitiveAssociationSemantics.set(entity, TEAM_FOR_PROJECT, projectUuid)
}

fun XdUserGroup.markAsRegularGroup() {
    // Writes null to the marker, the same value isTeam treats as not being a team.
    PrimitiveAssociationSemantics.set(entity, TEAM_FOR_PROJECT, null)
}

val XdUserGroup.isTeam: Boolean get() = teamHubProjectUuid != null

fun XdUserGroup.Companion.findTeamByProjectUuid(uuid: String): XdUserGroup? {
    // Only the first UserGroup whose marker equals the uuid is returned.
    val entity = QueryOperations.getFirst(QueryOperations.query(null, "UserGroup", PropertyEqual(TEAM_FOR_PROJECT, uuid)))
    return entity?.let { XdUserGroup.wrap(it) }
}

val XdProject.teamGroup: XdUserGroup?
    get() {
        val id = hubUuidCache.getProjectId(entity)
        // A null or empty Hub id returns null without running the group query.
        return if (id.isNullOrEmpty()) {
            null
        } else {
            val group: Entity? = DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query("UserGroup", PropertyEqual(TEAM_FOR_PROJECT, id))), "UserGroup")
            group?.toXd<XdUserGroup>()
        }
    }
