/*
 * Keeps Hub project ids mapped to YouTrack Project entities and back, and Permission values mapped
 * to their Hub ids. recalculate does nothing when the ring config is disabled. Otherwise it fills
 * the permission map in place, builds both project maps as locals and then assigns them to
 * volatile fields, so getters read either the old or the new map. Unknown keys give an empty list
 * or null, as does every lookup before recalculate has run.
 */
package jetbrains.youtrack.ring.cache

import java.util.concurrent.ConcurrentHashMap

import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.HUB_ID
import jetbrains.youtrack.ring.hubUuid

import mu.KLogging

import org.springframework.stereotype.Component

@LocalScoped
@Component
class HubUuidCache {

    @Volatile
    private var uuidToYoutrackProjects: ConcurrentHashMap<String /* hub uuid */, List<Entity>> = ConcurrentHashMap()
    @Volatile
    private var projectUuids: ConcurrentHashMap<Entity, String /* hub uuid */> = ConcurrentHashMap()
    /**
     * Updated in place rather than replaced, so an entry stays even if that permission's Hub id
     * later becomes null.
     */
    private val permissionIdCache: ConcurrentHashMap<Permission, String> = ConcurrentHashMap()

    companion object : KLogging()

    fun recalculate() {
        if (!ringConfig.isEnabled) return
        for (permission in Permission.values()) {
            val id = permission.hubUuid
            if (id != null) {
                permissionIdCache[permission] = id
            } else {
                logger.error("Permission $permission has no Hub mapping")
            }
        }

        // Built separately from the fields so that readers never observe a partly filled mapping
        // while Hub is being queried.
        val uuidToYoutrackProjects = ConcurrentHashMap<String, List<Entity>>()
        val projectUuids = ConcurrentHashMap<Entity, String>()

        ringApi.projectDAO.getAllItems(true).forEach { hubProject ->
            val projectsInHubProject = mutableListOf<Entity>()

            // Each Hub resource id is matched against the HUB_ID property of Project entities,
            // which requires a current thread session, otherwise the !! throws.
            hubProject.resources.forEach { resource ->
                val projects = transientEntityStore.threadSession!!.find("Project", HUB_ID, resource.id)
                // only the first matching YouTrack project is taken
                projects.iterator().let { iterator ->
                    if (iterator.hasNext()) {
                        val project = DnqUtils.cast(iterator.next(), "Project")

                        projectsInHubProject.add(project)
                        projectUuids[project] = hubProject.id
                    }
                }
            }

            // A Hub project whose resources match no YouTrack project still gets an entry, with an
            // empty list.
            uuidToYoutrackProjects[hubProject.id] = projectsInHubProject
        }

      this.uuidToYoutrackProjects = uuidToYoutrackProjects
      this.projectUuids = projectUuids
    }

    fun getProjects(projectUuid: String): List<Entity> = uuidToYoutrackProjects[projectUuid] ?: emptyList()

    fun getProjectId(project: Entity): String? = projectUuids[project]

    fun getPermissionId(permission: Permission): String? = permissionIdCache[permission]
}
