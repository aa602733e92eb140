/*
 * Checks that local permissions, roles, projects, organizations, user groups, project teams and
 * users still point to existing Hub entities, and logs each mismatch to persistentLog. Most
 * mismatches are logged with a quick-fix object. run() calls the validators one after another, and
 * only when ringConfig is enabled. Each validator runs in its own transactional block and writes a
 * progress message to status. It builds a set of Hub ids with preloadHubUuids or collectIds, then
 * flags every local record whose hubUuid is missing from that set.
 */
package jetbrains.youtrack.ring.maintenance

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull
import jetbrains.youtrack.ring.isTeam
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.quickfix.XdGroupMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdOrganizationMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdProjectMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdResourceLocationQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdRoleMappingQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUnknownResourceQuickFix
import jetbrains.youtrack.ring.persistence.quickfix.XdUserMappingQuickFix
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.ringAuditLog
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component
import jetbrains.youtrack.api.webr.LocalScoped

@Component
@LocalScoped
class HubMappingValidationJob() : HubIntegrationUserActionJob("Hub mapping validation job") {

    override val uiName get() = localizer.localizedMsg("HubMappingValidationJob.Run_diagnostics")

    override val uiDescription get() = localizer.localizedMsg("HubMappingValidationJob.Detect_broken_or_missing_links_between_YouTrack_and_Hub_data")

    override val ordinal: Int get() = 2

    override fun run() {
        // Every log entry written during validation falls inside this audit activity. Any
        // exception is logged with its message and rethrown, so the caller still sees the failure.
        ringAuditLog.withActivity(name) {
            persistentLog.info("Hub mapping validation job started")
            try {
                when {
                    // If Hub is disabled, no validator runs and only an error is logged; the
                    // finally block still reports completion.
                    ringConfig.isEnabled -> {
                        validatePermissions()
                        validateRoles()
                        validateProjects()
                        validateOrganizations()
                        validateGroups()
                        validateTeams()
                        validateUsers()
                    }
                    else -> {
                        persistentLog.error("Can't validate Hub mappings: No connection to Hub")
                    }
                }
            } catch (e: Exception) {
                persistentLog.error("Hub mapping validation job failed: ${e.message}")
                throw e
            } finally {
                // This runs on success and on failure alike, so status always ends with this text
                // even when a validator threw.
                status = "Hub mapping validation job completed"
                persistentLog.info(status)
            }
        }
    }

    /**
     * A user counts as broken when its hubUuid is null or unknown to Hub, unless it is a service
     * or system user. A null hubUuid is never in the string set, so users that were never exported
     * are caught by the same test.
     */
    private fun validateUsers() = transactional {
        status = "Validating Hub user mapping..."
        val client = hubClient.accountsClient.userClient
        val partial = Partial.user(arrayOf(
                Partial.User.ID,
                Partial.User.ALIASES(arrayOf(
                        Partial.Alias.ID
                ))
        ))
        val hubUsers = preloadHubUuids { filter ->
            client.getUserPage(filter, partial).users
        }
        val brokenUsers = arrayListOf<XdUser>()
        val pageSize = 500
        var took = 0
        // Users are read in pages of 500 rather than all at once. The first page is fetched before
        // the loop, so the loop body always runs at least once.
        var page = XdUser.all().take(pageSize).toList()
        while (true) {
            brokenUsers.addAll(
                    page.filter { it.hubUuid !in hubUsers && !it.isService && !it.isSystem }
            )
            // The loop ends on the first empty page. For 1200 users it reads pages at offsets 0,
            // 500 and 1000, then the read at 1500 is empty and ends the loop.
            took += pageSize
            page = XdUser.all().drop(took).take(pageSize).toList()
            if (page.isEmpty()) break
        }

        if (brokenUsers.isEmpty()) {
            persistentLog.info("All users have valid mappings in Hub")
        } else {
            brokenUsers.forEach {
                // The message tells apart a user that has no Hub id from one whose Hub id matches
                // nothing in Hub.
                val message = when (it.hubUuid) {
                    null -> "User ${it.login} is not exported to hub"
                    else -> "User ${it.login} has invalid Hub mapping"
                }
                persistentLog.error(message, XdUserMappingQuickFix.new(it))
            }
        }
    }

    private fun validateGroups() = transactional {
        status = "Validating Hub user group mapping..."

        val ugClient = hubClient.accountsClient.userGroupClient

        val partial = Partial.userGroup(
            arrayOf(
                Partial.UserGroup.ID,
                Partial.UserGroup.ALIASES(arrayOf(Partial.Alias.ID))
            )
        )
        val hubGroups = preloadHubUuids { filter ->
            ugClient.getUserGroupPage(filter, partial).usergroups
        }

        // Groups and teams share XdUserGroup, so this keeps only non-team groups and validateTeams
        // keeps only teams. Both build XdGroupMappingQuickFix.
        val brokenGroups = XdUserGroup.all().toList().filter { !it.isTeam && it.hubUuid !in hubGroups }
        if (brokenGroups.isEmpty()) {
            persistentLog.info("All user groups have valid mappings in Hub")
        } else {
            brokenGroups.forEach {
                val message = when (it.hubUuid) {
                    null -> "User group ${it.name} is not exported to hub"
                    else -> "User group ${it.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdGroupMappingQuickFix.new(it))
            }
        }
    }

    private fun validateTeams() = transactional {
        status = "Validating Hub project team mapping..."

        val client = hubClient.accountsClient.projectTeamClient
        val partial = Partial.projectTeam(arrayOf(Partial.ProjectTeam.ID))
        // Only team ids are requested here, so collectIds finds no alias ids unless the client
        // fills them in anyway.
        val hubTeams = preloadHubUuids { filter ->
            client.getProjectTeamPage(filter, partial).projectteams
        }

        val brokenTeams = XdUserGroup.all().toList().filter { it.isTeam && it.hubUuid !in hubTeams }
        if (brokenTeams.isEmpty()) {
            persistentLog.info("All project teams have valid mappings in Hub")
        } else {
            brokenTeams.forEach {
                val message = when (it.hubUuid) {
                    null -> "Project team ${it.name} is not exported to hub"
                    else -> "Project team ${it.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdGroupMappingQuickFix.new(it))
            }
        }
    }

    private fun validatePermissions() = transactional {
        status = "Validating Hub permission mapping..."

        // The query limits permissions to the listed services, one of which is this service's
        // ringSettings.serviceId.
        val filter = Filter().apply {
            query("service: 0-0-0-0-0 or service: ${ringSettings.serviceId}")
        }
        // This reads a single page through getPermissionPage instead of paging through
        // preloadHubUuids. Permission ids come from Permission.values(), the enum constants, not
        // from stored records.
        val hubPermissions = collectIds(hubClient.accountsClient.permissionClient.getPermissionPage(filter, Partial.permission(arrayOf(Partial.Permission.ID))).getItems())
        val brokenPermissions = Permission.values().filter { it.hubUuid !in hubPermissions }
        if (brokenPermissions.isEmpty()) {
            persistentLog.info("All permissions have valid mappings in Hub")
        } else {
            brokenPermissions.forEach {
                val message = when (it.hubUuid) {
                    null -> "Permission ${it.name} is not exported to Hub"
                    else -> "Permission ${it.name} has invalid Hub mapping"
                }
                // Unlike the other validators, broken permissions are logged without a quick fix.
                persistentLog.error(message)
            }
        }
    }

    private fun validateRoles() = transactional {
        status = "Validating Hub user role mapping..."

        val client = hubClient.accountsClient.roleClient
        val partial = Partial.role(
            arrayOf(
                Partial.Role.ID,
                Partial.Role.ALIASES(arrayOf(Partial.Alias.ID))
            )
        )

        val hubRoles = preloadHubUuids { filter ->
            client.getRolePage(filter, partial).roles
        }

        val brokenRoles = XdRole.all().toList().filter { it.hubUuid !in hubRoles }
        if (brokenRoles.isEmpty()) {
            persistentLog.info("All roles have valid mappings in Hub")
        } else {
            brokenRoles.forEach {
                val message = when (it.hubUuid) {
                    null -> "Role ${it.name} is not exported to hub"
                    else -> "Role ${it.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdRoleMappingQuickFix.new(it))
            }
        }
    }


    private fun validateProjects() = transactional {
        status = "Validating Hub project mapping..."
        val serviceClient = hubClient.accountsClient.serviceClient

        // The !! throws if serviceId is null; run() logs that exception and rethrows it.
        val resClient = serviceClient.getResourcesClient(ringSettings.serviceId!!)
        val partial = Partial.resource(
                arrayOf(
                        Partial.Resource.ID,
                        Partial.Resource.ALIASES(arrayOf(Partial.Alias.ID))
                )
        )

        val hubResourceItems = arrayListOf<IdItem>()
        // Each loaded page is also kept as full items in hubResourceItems, because the
        // unknown-resource check below needs the items grouped with their own alias ids, not one
        // flat set.
        val hubResources = preloadHubUuids { filter ->
            resClient.getResourcePage(filter, partial).resources.also { hubResourceItems.addAll(it) }
        }

        val brokenProjects = XdProject.all().toList().filter { it.hubUuid !in hubResources }
        if (brokenProjects.isEmpty()) {
            persistentLog.info("All projects have valid mappings in Hub ")
            // The location check only runs when every project maps to Hub, because null is never
            // in the string set. That makes hubUuidNotNull safe on every project here. It costs
            // one extra Hub request per project.
            if (ringConfig.hasEmbeddedHub()) {
                val projects = XdProject.all().toList()
                for (project in projects) {
                    val resource = resClient.getResource(project.hubUuidNotNull, Partial.resource(arrayOf(Partial.Resource.PROJECT(arrayOf(Partial.Project.NAME)))))
                    // A project is reported as misplaced when its local name differs from the name
                    // of the project Hub attaches to the resource; a resource with no project
                    // counts as a mismatch.
                    if (project.name != resource.project?.name) {
                        val fix = XdResourceLocationQuickFix.new(project)
                        persistentLog.error("Project ${project.name} has wrong location in Hub (${resource.project?.name})", fix)
                    }
                }
            }
        } else {
            brokenProjects.forEach {
                val message = when (it.hubUuid) {
                    null -> "Project ${it.name} is not exported to Hub"
                    else -> "Project ${it.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdProjectMappingQuickFix.new(it))
            }
        }

        // Hub resources of this service that no local project points to
        val localProjects = XdProject.all().toList().map { it.hubUuid }
        // These are ids of Hub resources of this service whose id and alias ids no local project
        // uuid points to.
        val unknownUuids = hubResourceItems.filter { item -> collectIds(listOf(item)).none { it in localProjects } }.map { it.id }
        // Each unknown resource costs one more request, just to read its key for the message and
        // the quick fix.
        unknownUuids.filterNotNull().forEach { uuid ->
            val resource = resClient.getResource(uuid, Partial.resource(arrayOf(Partial.Resource.KEY)))
            val fix = XdUnknownResourceQuickFix.new(uuid, resource.key)
            persistentLog.error("Resource ${resource.key} belongs to 'YouTrack', but does not have a valid project associated", fix)
        }
    }

    private fun validateOrganizations() = transactional {
        status = "Validating Hub organization mapping..."

        val client = hubClient.accountsClient.organizationClient
        // This builds FieldPartial directly, and the fields requested are organization ids and
        // their project ids, not aliases. So collectIds may match on ids only.
        val partial = FieldPartial(arrayOf(
                Partial.Organization.ID,
                Partial.Organization.PROJECTS(arrayOf(Partial.Project.ID))
        ))

        val hubOrganizations = preloadHubUuids { filter ->
            client.getOrganizationPage(filter, partial).organizations
        }

        // A null hubUuid is never in the set, so organizations that were never exported are
        // flagged together with those holding stale ids.
        val brokenOrganizations = XdOrganization.all().toList().filter { it.hubUuid !in hubOrganizations }
        if (brokenOrganizations.isEmpty()) {
            persistentLog.info("All organizations have valid mappings in Hub ")
        } else {
            brokenOrganizations.forEach {
                val message = when (it.hubUuid) {
                    null -> "Organization ${it.name} is not exported to Hub"
                    else -> "Organization ${it.name} has invalid Hub mapping"
                }
                persistentLog.error(message, XdOrganizationMappingQuickFix.new(it))
            }
        }
    }

    // Pages through Hub until an empty page comes back, collecting ids and alias ids
    private fun preloadHubUuids(loader: (filter: Filter) -> List<IdItem>): Set<String> {
        // Hub is asked for 250 items per request, half the page size used for local users.
        val hubPageSize = 250
        val uuids: MutableSet<String> = hashSetOf()
        // The first request uses the filter with top set and no skip call, so Hub's default offset
        // applies. Later requests move the offset forward by 250 each.
        val filter = Filter().top(hubPageSize)
        var skip = 0
        do {
            // The loader receives the same Filter object each time; this loop changes it in place
            // between calls.
            val items = loader(filter)

            uuids.addAll(collectIds(items))

            skip += hubPageSize
            filter.skip(skip)
        } while (items.size > 0)
        return uuids
    }

    /**
     * Returns each item's id together with all of its alias ids, so a local uuid that matches
     * either one counts as mapped. An item with id a and aliases b and c gives {a, b, c}.
     */
    private fun collectIds(items: List<IdItem>): Set<String> {
        val ids = items.map { it.id }
        // Items whose aliases are null add nothing here instead of failing.
        val aliases = items.flatMap { it.aliases?.map { it.id } ?: emptyList() }
        // union removes duplicates, so an alias equal to some id appears only once in the result.
        return ids.union(aliases)
    }

}
