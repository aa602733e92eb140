/*
 * Pushes permissions to Hub in one bulk pass. First it loads the Hub permissions of service
 * 0-0-0-0-0 and of the configured service into a key-to-id map. It then walks the permissions so
 * that implied ones come before those that imply them. Each permission is either linked and
 * updated, or created through the service-scoped client, and every call is wrapped in retry.
 * Single-entity add, export and remove throw UnsupportedOperationException, while update writes
 * through the ring API DAO using the stored hubUuid.
 */
package jetbrains.youtrack.ring.export.adapter

import jetbrains.charisma.main.size
import jetbrains.jetpass.client.Filter
import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.PermissionClient
import jetbrains.jetpass.client.accounts.ServiceClient
import jetbrains.youtrack.api.ring.HubExportResult
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.export.dto.PermissionHubDtoBuilder
import jetbrains.youtrack.ring.persistence.persistentLog
import jetbrains.youtrack.ring.persistence.ringSettings

class PermissionsHubSyncAdapter : HubSyncAdapter<Permission>() {
    private val dtoBuilder = PermissionHubDtoBuilder()

    override fun isExported(youtrackEntity: Permission) = youtrackEntity.hubUuid != null

    override fun bulkExport(entities: Iterable<Permission>) {
        // Maps a Hub permission key to its Hub id; if two items share a key, the later one
        // overwrites the earlier.
        val keyToUuid = hashMapOf<String, String>()
        val filter = Filter().query("service: 0-0-0-0-0 or service: ${ringSettings.serviceId}")
        client.getPermissionPage(filter, null)
                .items
                .forEach { keyToUuid[it.key] = it.id }

        // topSort runs outside the per-item try, so a cycle aborts the whole bulk export before
        // any permission is sent.
        topSort(entities).forEach {
            try {
                val uuid = keyToUuid[it.key]
                if (uuid == null) {
                    // A key unknown to Hub means a new permission, so the id returned by creation
                    // becomes its hubUuid.
                    it.hubUuid = retry { serviceScopedClient.addPermission(dtoBuilder.build(it), Partial.permission(Partial.Permission.ID)).id }
                } else {
                    // hubUuid is set before the update call, so the link survives even if the
                    // update then fails and is only logged.
                    it.hubUuid = uuid
                    retry { client.updatePermission(uuid, dtoBuilder.build(it)) }
                }
            } catch (e: Exception) {
                // A failure is logged per permission and the loop moves on to the rest.
                persistentLog.warn("The following permission cannot be exported to hub: ${it.name}", e)
            }
        }
    }

    override fun add(youtrackEntity: Permission): HubExportResult = throw UnsupportedOperationException("Dynamic permission creation is not supported")

    override fun export(youtrackEntity: Permission): HubExportResult = throw UnsupportedOperationException("Dynamic permission creation is not supported")

    override fun remove(youtrackEntity: Permission) {
        throw UnsupportedOperationException("Hub permission removal from YT side is not supported")
    }

    override fun update(youtrackEntity: Permission) {
        ringApi.permissionDAO.update(youtrackEntity.hubUuid, dtoBuilder.build(youtrackEntity))
    }

    private val serviceScopedClient: ServiceClient.PermissionClient
        get() = hubClient.accountsClient.serviceClient.getPermissionsClient(ringSettings.serviceId!!)

    private val client: PermissionClient
        get() = hubClient.accountsClient.permissionClient

    /**
     * Each pass appends every unsorted permission whose implied permissions are all already
     * sorted. For example, if A implies B and B implies nothing, pass one adds B and pass two adds
     * A. An implied permission missing from items never gets sorted, so anything implying it
     * blocks the sort.
     */
    private fun topSort(items: Iterable<Permission>): Iterable<Permission> {
        // Kahn's algorithm
        val sorted = mutableListOf<Permission>()
        while (sorted.size < items.size) {
            val currentIteration = items.filter { !sorted.contains(it) }.filter { each ->
                each.getImpliedPermissions().all { sorted.contains(it) }
            }

            sorted.addAll(currentIteration)

            // A pass that adds nothing means no remaining permission can ever qualify, so the loop
            // stops by throwing instead of spinning forever.
            if (currentIteration.isEmpty()) {
                throw IllegalStateException("Top sort for permissions failed, most likely implied permissions graph has a cycle")
            }
        }

        return sorted
    }
}
