/*
 * Builds two Hub DTOs from an XdProject: a ResourceJSON that presents the project as a resource of
 * this service, and a ProjectJSON for the Hub project itself. build links the resource to the
 * service id from ringSettings and adds an admin home URL only once the project has a Hub id.
 * buildProject copies key, name, icon, description and archive state, and sets the leader as owner
 * only under the conditions checked at the end.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.ProjectJSON
import jetbrains.jetpass.rest.dto.ResourceJSON
import jetbrains.jetpass.rest.dto.ServiceJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.icon
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings

class ProjectDtoBuilder : HubDtoBuilder<XdProject, ResourceJSON> {

    override fun build(entity: XdProject): ResourceJSON {
        return ResourceJSON().also { resource ->
            resource.key = entity.shortName
            resource.name = entity.name
            resource.service = ServiceJSON().also {
                it.id = ringSettings.serviceId
            }
            resource.type = "youtrack-project"
            // With no Hub id, homeUrl stays unset. When there is one, the URL reads
            // "admin/editProject/" followed by that uuid.
            entity.hubUuid?.let { resource.homeUrl = "admin/editProject/${entity.hubUuid}" }
        }
    }

    fun buildProject(project: XdProject): ProjectJSON {
        // The owner DTO is built up front, and its id may be null when the leader has no Hub id;
        // that case is checked before it is attached.
        val owner = project.leader.let { UserJSON().also { user -> user.id = it.hubUuid } }

        return ProjectJSON().also { hubProject ->
            hubProject.key = project.shortName
            hubProject.name = project.name

            // With no icon, the project is flagged as using the default icon and given an empty
            // icon URL. Otherwise the icon is sent as a data URI.
            if (project.icon == null) {
                hubProject.isDefaultIcon = true
                hubProject.iconUrl = ""
            } else {
                hubProject.icon = project.icon?.dataUri
            }
            hubProject.description = project.description
            hubProject.isArchived = project.archived
            // The owner is attached only when the leader is not the guest user and has a Hub id;
            // otherwise the owner stays unset.
            if (!project.leader.isGuest && owner.id != null) {
                hubProject.owner = owner
            }
        }
    }
}
