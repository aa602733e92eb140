/*
 * Holds an in-memory snapshot of all projects sorted by name, split into a list of non-archived
 * projects and a set of archived ones. invalidate rebuilds the whole snapshot and is called once
 * from init. The volatile fields are replaced as whole collections, so a reader sees either the
 * old snapshot or the new one.
 */
package jetbrains.youtrack.ring.cache

import java.util.Collections
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.SecurityCache
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
@LocalScoped
class AllProjectsCache : SecurityCache {
    override val initComplete = true

    @Volatile
    private lateinit var all: List<Entity>

    @Volatile
    private lateinit var allButArchived: List<Entity>

    @Volatile
    lateinit var archived: Set<Entity>

    init {
        invalidate()
    }

    /**
     * Nothing is computed in the background, so there is nothing to wait for.
     */
    override fun waitForPermissionCacheRecalculation() {
    }

    override fun invalidate() {
        val projects = XdProject
            .all()
            .sortedBy(XdProject::name)
            .toList()

        // This list includes archived projects and keeps the name order of the query.
        all = projects.map { it.entity }

        val withoutArchived = ArrayList<Entity>()
        val allArchived = HashSet<Entity>()

        // Iterating the sorted list keeps withoutArchived in name order, while the archived set
        // has no order.
        for (project in projects) {
            if (project.archived) {
                allArchived.add(project.entity)
            } else {
                withoutArchived.add(project.entity)
            }
        }

        allButArchived = Collections.unmodifiableList(withoutArchived)
        archived = Collections.unmodifiableSet(allArchived)
    }

    /**
     * With true the result includes archived projects; with false archived ones are left out, and
     * both keep the name order.
     */
    fun getAllProjectsSorted(includeArchived: Boolean) =
        if (includeArchived) all else allButArchived
}
