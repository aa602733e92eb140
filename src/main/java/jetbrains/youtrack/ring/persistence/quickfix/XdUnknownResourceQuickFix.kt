/*
 * Holds a pending quick fix for one Hub resource, identified by id with an optional key, and
 * applying it asks the Hub accounts client to delete that resource. The companion's new first
 * deletes any stored fix with the same resource id, so a repeat call replaces the old fix rather
 * than adding another. apply never throws: it returns a success result on deletion or wraps any
 * exception in a failure result.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.export.FailureExportResult
import jetbrains.youtrack.ring.export.SuccessExportResult

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUnknownResourceQuickFix(entity: Entity): XdHubMappingQuickFix(entity) {

    companion object : XdNaturalEntityType<XdUnknownResourceQuickFix>("UnknownResourceQuickFix", LegacyStoreContainer) {
        fun new(resourceId: String, resourceKey: String?): XdUnknownResourceQuickFix {
            // Replace any existing quick fix for the same resource
            all().filter { it.resourceId eq resourceId }.toList().forEach { it.delete() }

            return new {
                this.resourceId = resourceId
                this.resourceKey = resourceKey
            }
        }
    }

    var resourceId by xdRequiredStringProp()
    var resourceKey by xdStringProp()

    override fun apply(): HubExportResult {
        return try {
            // Only resourceId drives the deletion; resourceKey is used just in the success
            // message.
            hubClient.accountsClient.resourceClient.deleteResource(resourceId)
            SuccessExportResult(resourceId, "Unknown Hub resource $resourceKey has been removed")
        } catch (e: Exception) {
            FailureExportResult("Failed to apply Hub resource quickfix", e)
        }
    }
}
