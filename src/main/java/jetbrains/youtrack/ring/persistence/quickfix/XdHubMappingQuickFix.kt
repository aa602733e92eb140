/*
 * Abstract persistent base for Hub mapping quick fixes: subclasses implement apply to carry out
 * the fix and return the resulting HubExportResult.
 */
package jetbrains.youtrack.ring.persistence.quickfix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.legacy.LegacyStoreContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdHubMappingQuickFix(entity: Entity): XdEntity(entity) {
    abstract fun apply(): HubExportResult

    companion object: XdNaturalEntityType<XdHubMappingQuickFix>("HubMappingQuickFix", LegacyStoreContainer)
}
