/*
 * Answers Hub id, project and icon lookups for YouTrack entities on behalf of RingDataStore. User,
 * group, permission and organization ids come straight from the hubUuid extension. Project lookups
 * go either through the hub uuid cache or through a live Hub resource fetch in findHubProject.
 * When Hub is embedded, fetched projects are wrapped in ProjectDecorator, so their icon URL keeps
 * only the path and query.
 */
package jetbrains.youtrack.ring.impl

import java.net.URL

import jetbrains.youtrack.api.ring.RingDataStore
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.firstOrNull

import mu.KLogging

import org.springframework.stereotype.Component

@Component("ringDataStore")
class RingDataStoreImpl : RingDataStore {

    override fun getPermissionRingId(permission: Permission): String? = permission.hubUuid

    override fun getUserRingId(user: XdUser): String? = user.hubUuid

    override fun getGroupRingId(userGroup: XdUserGroup): String? = userGroup.hubUuid

    override fun getProject(ringId: String): XdProject? {
        // Takes the first local project that the cache maps to this Hub id, and gives null when
        // the cache yields none.
        return hubUuidCache.getProjects(ringId).asQuery(XdProject).firstOrNull()
    }

    override fun getProjectRingId(project: XdProject): String? {
        // The Elvis branch is a lambda invoked on the spot: it logs a warning and yields null for
        // a project with no hub uuid or no Hub resource. Errors from the Hub call itself are not
        // caught here.
        return findHubProject(project)?.id ?: {
            logger.warn("No valid Hub id found for project ${project.name}")
            null
        }()
    }

    override fun getProjectResourceId(project: jetbrains.youtrack.core.persistent.issue.XdProject): String? {
        return project.hubUuid
    }

    override fun getProjectIconUrl(project: XdProject): String? {
        // Unlike getProjectRingId, this catches failures from the Hub fetch or from parsing the
        // icon URL in the decorator and returns null.
        return try {
            findHubProject(project)?.iconUrl
        } catch (e: Exception) {
            logger.warn("Failed to load icon for project ${project.name}")
            null
        }
    }

    override fun getProjectDefaultIconUrl(project: XdProject): String? {
        return ""
    }

    override fun getOrganizationRingId(organization: XdOrganization): String? = organization.hubUuid

    /**
     * Fetches the Hub resource by the project's hub uuid and takes its project. Returns null when
     * the project has no uuid or the resource has no project.
     */
    private fun findHubProject(project: XdProject): jetbrains.jetpass.api.security.Project? {
        return project.hubUuid?.let { hubUuid ->
            ringApi.resourceDAO.get(hubUuid)?.getProject().let { hubProject ->
                if (ringConfig.hasEmbeddedHub()) {
                    // With an embedded Hub, icon URLs are given without scheme and host
                    hubProject?.let { ProjectDecorator(it) }
                } else {
                    hubProject
                }
            }
        }
    }

    private inner class ProjectDecorator(val project: jetbrains.jetpass.api.security.Project) : jetbrains.jetpass.api.security.Project by project {
        override fun getIconUrl(): String {
            val imageUrl = URL(project.iconUrl)
            return imageUrl.path + if (imageUrl.query.isNullOrEmpty()) "" else "?" + imageUrl.query
        }
    }

    companion object : KLogging()
}
