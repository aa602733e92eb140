/*
 * Mirrors Hub organizations into local XdOrganization entities, matched by the hubUuid stored on
 * each entity. Added and updated events both fetch the organization from Hub with the PARTIAL
 * field set and copy it onto the matching entity, or onto a new one if none matches. Removed
 * events delete the match, if there is one. Project membership is rebuilt by mapping each Hub
 * project id through hubUuidCache to local projects.
 */
package jetbrains.youtrack.ring.listeners.hub

import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Organization
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.sync.hubUuidCache

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

import mu.KLogging

class OrganizationHubEventListener : FilteringHubEventListener<Organization>(true) {

    companion object : KLogging() {
        /**
         * Projects are requested with only their ids, which is all syncOrganization reads from
         * them.
         */
        val PARTIAL = FieldPartial<Partial.Organization>(
            Partial.Organization.KEY,
            Partial.Organization.NAME,
            Partial.Organization.DESCRIPTION,
            Partial.Organization.ID,
            Partial.Organization.ICON_URL,
            Partial.Organization.PROJECTS(Partial.Project.ID)
        )
    }

    override fun handleAdded(event: Event) {
        syncOrganization(event.targetId)
    }

    override fun handleUpdated(event: Event) {
        syncOrganization(event.targetId)
    }

    override fun handleRemoved(event: Event) {
        XdOrganization.findByUuid(event.targetId)?.delete()
    }

    private fun syncOrganization(uuid: String) {
        // Added and updated events share this path, so a missed add is repaired by the next
        // update; nothing is created when Hub returns nothing.
        ringApi.ringClient.organizationClient.getOrganization(uuid, PARTIAL)?.apply {
            val ytOrganization = XdOrganization.findByUuid(uuid) ?: XdOrganization.new()
            ytOrganization.hubUuid = this.id

            // A missing name becomes "Organization <id>", and a missing key falls back to the id
            // itself, so a nameless organization with id abc gets the key abc.
            ytOrganization.name = this.name ?: "Organization ${this.id}"
            ytOrganization.key = this.key ?: this.id!!
            ytOrganization.description = this.description
            ytOrganization.iconUrl = this.iconUrl

            // A null projects field leaves membership untouched, while an empty list clears it.
            projects?.run {
                ytOrganization.projects.clear()
                // flatMap is used because one Hub project id can map to several local projects in
                // hubUuidCache.
                ytOrganization.projects.addAll(flatMap { hubUuidCache.getProjects(it.id!!) }.map { it.toXd<XdProject>() })
            }
        }
    }

    /**
     * The first entity with the given hubUuid is returned, and the result is null when none has
     * it.
     */
    private fun XdOrganization.Companion.findByUuid(uuid: String): XdOrganization? =
        XdOrganization.all()
            .filter { it.hubUuid eq uuid }
            .firstOrNull()

}
