/*
 * Links a local organization to Hub by name, or creates it there. It queries Hub for organizations
 * whose name matches and stores the id of the first match as the entity's hubUuid. If none
 * matches, it creates a Hub organization with that name and stores the returned id. Any exception,
 * including a null id hitting !!, is caught and returned as a failure result naming the
 * organization instead of being thrown.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.jetpass.client.FieldPartial
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.rest.dto.OrganizationJSON
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult

class OrganizationHubSyncAdapter : XdEntityHubSyncAdapter<XdOrganization>() {

    override fun export(youtrackEntity: XdOrganization): HubExportResult {
        try {
            val filter = Filter().query("name: {${youtrackEntity.name}}")
            val client = hubClient.accountsClient.organizationClient
            // Only the ID field is requested, because linking needs nothing else from the matched
            // organization.
            val hubOrganizations = client.getOrganizationPage(filter, FieldPartial(Partial.Organization.ID)).organizations
            return if (hubOrganizations.isNotEmpty()) {
                // organization with same name found in hub -- link them
                val ringId = hubOrganizations[0].id!!
                youtrackEntity.hubUuid = ringId
                SuccessExportResult(ringId, "Organization ${youtrackEntity.name} linked with Hub")
            } else {
                // create organization in hub
                val json = OrganizationJSON()
                json.name = youtrackEntity.name
                val result = client.createOrganization(json)
                youtrackEntity.hubUuid = result.id
                SuccessExportResult(result.id!!, "Organization ${youtrackEntity.name} exported into Hub")
            }
        } catch (e: Exception) {
            // Every exception from lookup, creation or the id checks lands here, so callers always
            // get a result object rather than an exception.
            return FailureExportResult("The following organization cannot be exported to hub: ${youtrackEntity.name}", e)
        }
    }
}
