/*
 * Applies Hub project events to local data. An update refreshes hubUuidCache, then copies the
 * archived flag, icon, description and team group name from the Hub project onto every local
 * project linked to that Hub id. A removal looks up the project's team group. If the group still
 * has usages, its Hub link is cleared and it is re-added to Hub with its members; otherwise it is
 * deleted.
 */
package jetbrains.youtrack.ring.listeners.hub

import com.intellij.hub.core.data.uri.DataURI

import java.io.ByteArrayInputStream

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.rest.dto.UserGroupJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.api.user.userGroupMergeHandlers
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.ring.export.dto.ExportGroupHubDtoBuilder
import jetbrains.youtrack.ring.export.hubAdapterFactory
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.findTeamByProjectUuid
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache
import jetbrains.youtrack.ring.teamGroup

import kotlinx.dnq.toXd
import kotlinx.dnq.query.toList

class ProjectHubEventListener : FilteringHubEventListener<Project>(true) {
    override fun handleUpdated(event: Event) {
        // The cache is rebuilt first so that getProjects below sees the current mapping for this
        // id.
        hubUuidCache.recalculate()

        ringApi.projectDAO.get(event.targetId).let { hubProject ->
            (hubUuidCache.getProjects(event.targetId).map { it.toXd<XdProject>() }).forEach {
                it.archived = hubProject!!.isArchived

                // The Hub icon is a data URI string. Each update that carries one stores a new
                // persistent file, built from the decoded content and the mime type taken from the
                // URI.
                hubProject.icon?.let { hubIcon ->
                    val dataURI = DataURI(hubIcon)
                    it.icon = XdPersistentFile.new {
                        content = ByteArrayInputStream(dataURI.content)
                        name = "project.img"
                        mimeType = dataURI.mimeType
                    }
                }
                it.description = hubProject.description
                // A global project's team group keeps its name, while any other project's team
                // group is renamed, so a project named Demo gets "Demo Team".
                if (!hubProject.isGlobal) {
                    it.teamGroup?.name = "${hubProject.name} Team"
                }
            }
        }

    }

    override fun handleRemoved(event: Event) {
        XdUserGroup.findTeamByProjectUuid(event.targetId)?.let {
            if (userGroupMergeHandlers.hasUsages(it)) {
                it.hubUuid = null
                // The anonymous builder fills the group's users with DTOs that carry only each
                // member's hubUuid.
                hubAdapterFactory.getGroupAdapter(object : ExportGroupHubDtoBuilder() {
                    override fun build(entity: XdUserGroup): UserGroupJSON {
                        return super.build(entity).apply {
                            this.users = entity.users.toList().map { user ->
                                UserJSON().apply {
                                    id = user.hubUuid
                                }
                            }
                        }
                    }
                }).add(it)

            } else {
                // A team group with no usages is simply deleted.
                it.delete()
            }
        }
    }
}
