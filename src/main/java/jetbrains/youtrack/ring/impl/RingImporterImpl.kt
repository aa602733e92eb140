/*
 * Pushes existing YouTrack users, roles, groups and projects into Hub one entity at a time,
 * through the HubSyncAdapter picked for each type. Each entry point first checks that Hub is
 * enabled and not read-only. addToHubXd then rejects entities that are already exported and turns
 * an export error into ExportFailedException. User DTOs come from a customised builder, so
 * imported accounts must change their password and have their email marked verified. Team import
 * adds a local group to the project's Hub team through the project team DAO.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreuserdetailsJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.api.ring.RingImporter
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.dto.ExportUserHubDtoBuilder
import jetbrains.youtrack.ring.export.adapter.HubSyncAdapter
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.maintenance.hubReadOnlyManager

import kotlinx.dnq.XdEntity

import org.springframework.stereotype.Component

@Component("ringImporter")
class RingImporterImpl : RingImporter {

    private val groupBuilder = ExportGroupHubDtoBuilder()
    private val userBuilder = object : ExportUserHubDtoBuilder() {
        override fun build(entity: XdUser): UserJSON {
            val dto = super.build(entity)
            // Flags every core user detail so that the imported account has to change its
            // password.
            dto.details?.filterIsInstance<CoreuserdetailsJSON>()?.forEach {
                it.passwordChangeRequired = true
            }
            // Safe-call chain: the verified flag is set only when the DTO has both a profile and
            // an email.
            dto.profile?.email?.verified = true
            return dto
        }
    }

    /**
     * Each import wraps the raw entity and exports it. It then returns the same raw entity it was
     * given, not anything created in Hub.
     */
    override fun importUser(user: Entity): Entity {
        assertImportIsPossible()
        val xdUser = XdUser.wrap(user)
        return addToHubXd(xdUser, xdUser.login, hubAdapterFactory.getUserAdapter(userBuilder)).entity
    }

    override fun importRole(role: Entity): Entity {
        assertImportIsPossible()
        val xdRole = XdRole.wrap(role)
        return addToHubXd(xdRole, xdRole.name, hubAdapterFactory.roleAdapter).entity
    }

    override fun importGroup(group: Entity): Entity {
        assertImportIsPossible()
        val xdGroup = XdUserGroup.wrap(group)
        return addToHubXd(xdGroup, xdGroup.name, hubAdapterFactory.getGroupAdapter(groupBuilder)).entity
    }

    override fun importProject(project: Entity): Entity {
        assertImportIsPossible()
        val xdProject = XdProject.wrap(project)
        return addToHubXd(xdProject, xdProject.name, hubAdapterFactory.projectAdapter).entity
    }

    /**
     * Exports the group first and then adds it to the project's team. If the group is already in
     * Hub, addToHubXd throws before the team step runs.
     */
    override fun importGroup(group: Entity, project: Entity, role: Entity): Entity {
        assertImportIsPossible()
        importGroup(group)
        return importTeam(group, project, role)
    }

    override fun importTeam(group: Entity, project: Entity, role: Entity): Entity {
        assertImportIsPossible()
        val projectTeamDao = ringApi.projectTeamDAO
        // Both ids are forced non-null. A project without a team group, or a team or group lacking
        // a hub uuid, fails with NullPointerException before any Hub call.
        val projectTeamId = XdUserGroup.wrap(ringTeamApi.getProjectTeam(project)!!).hubUuid!!
        val groupId = XdUserGroup.wrap(group).hubUuid!!
        projectTeamDao.includeGroup(projectTeamId, groupId)
        return group
    }

    /**
     * Throws IllegalStateException when Hub is disabled. The read-only check runs only when Hub is
     * enabled.
     */
    private fun assertImportIsPossible() {
        if (!ringConfig.isEnabled) {
            throw IllegalStateException("Hub is not available at the moment ")
        }
        hubReadOnlyManager.assertIsNotReadOnly()
    }

    /**
     * Shared step for every single-entity import. The name appears only in the duplicate message,
     * and the entity comes back unchanged after a successful export.
     */
    private fun <T : XdEntity> addToHubXd(entity: T, name: String, adapter: HubSyncAdapter<T>): T {
        assertImportIsPossible()
        if (adapter.isExported(entity)) {
            throw IllegalArgumentException("${entity.entity.type} $name is already imported into Hub")
        }
        // An export that reports an error becomes RingImporter.ExportFailedException, which
        // carries the whole result.
        val result: HubExportResult = adapter.export(entity)
        if (result.hasError()) {
            throw RingImporter.ExportFailedException(result)
        }
        return entity
    }
}
