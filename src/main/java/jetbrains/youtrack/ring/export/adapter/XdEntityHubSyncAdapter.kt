/*
 * Base for adapters whose entities record their Hub id in hubUuid, so that export calls add only
 * for entities that are not yet linked.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.ring.export.AlreadyExportedResult
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.hubUuidNotNull

import kotlinx.dnq.XdEntity

abstract class XdEntityHubSyncAdapter<T : XdEntity> : HubSyncAdapter<T>() {
    override fun isExported(youtrackEntity: T) = youtrackEntity.hubUuid != null

    /**
     * An entity that is already linked returns its stored id without contacting Hub.
     */
    override fun export(youtrackEntity: T): HubExportResult = if (isExported(youtrackEntity)) {
        AlreadyExportedResult(youtrackEntity.hubUuidNotNull)
    } else {
        add(youtrackEntity)
    }
}
