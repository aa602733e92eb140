/*
 * Converts a security Permission into a Hub PermissionJSON. Every permission gets its visible name
 * and humanized description. Only keys starting with "JetBrains.YouTrack" also get a key,
 * operation, entity type, global flag and implied permissions. The two private helpers fill in the
 * operation and the entity type: qualified operations collapse to a plain create, read, update or
 * delete, and known persistent class names become localized labels.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.hubUuidNotNull

class PermissionHubDtoBuilder : HubDtoBuilder<Permission, PermissionJSON> {
    override fun build(permission: Permission): PermissionJSON {
        return PermissionJSON().apply {
            name = permission.visibleName
            description = permission.humanizedDescription
            // Permissions with any other key prefix are sent with name and description only,
            // leaving key, operation, entityType, isGlobal and impliedPermissions unset on the
            // DTO.
            if (permission.key.startsWith("JetBrains.YouTrack")) {
                key = permission.key
                operation = getHubOperationAlias(permission)
                entityType = getHubEntityTypeAlias(permission)
                isGlobal = permission.isGlobal
                // Implied permissions are referenced, not embedded: each one becomes a fresh
                // PermissionJSON whose only field is its id.
                impliedPermissions = permission.impliedPermissions.map {
                    PermissionJSON().apply {
                        // hubUuidNotNull is used here, so every implied permission must already
                        // have a Hub id.
                        id = it.hubUuidNotNull
                    }
                }
            }
        }
    }

    /**
     * Maps "not own", private, hidden, watcher and voter variants onto the base operation, so
     * READ_NOT_OWN and VIEW_WATCHERS both give READ's string. Any operation not listed passes
     * through unchanged before toString is applied.
     */
    private fun getHubOperationAlias(permission: Permission): String {
        return when (permission.operation) {
            Operation.CREATE_NOT_OWN -> Operation.CREATE
            Operation.READ_NOT_OWN -> Operation.READ
            Operation.PRIVATE_READ -> Operation.READ
            Operation.PRIVATE_UPDATE -> Operation.UPDATE
            Operation.UPDATE_WATCHES -> Operation.UPDATE
            Operation.VIEW_VOTERS -> Operation.READ
            Operation.VIEW_WATCHERS -> Operation.READ
            Operation.UPDATE_NOT_OWN -> Operation.UPDATE
            Operation.DELETE_NOT_OWN -> Operation.DELETE
            Operation.READ_HIDDEN -> Operation.READ
            else -> permission.operation
        }.toString()
    }

    private fun getHubEntityTypeAlias(permission: Permission): String? {
        // "Issue" and "Visibility" share the same issue label. Class names not listed here are
        // returned raw rather than localized.
        return when (permission.persistentClass) {
            "Issue", "Visibility" -> localizer.localizedMsg("PermissionHubDtoBuilder.Issue")
            "IssueComment" -> localizer.localizedMsg("PermissionHubDtoBuilder.Issue_comment")
            "IssueAttachment" -> localizer.localizedMsg("PermissionHubDtoBuilder.Issue_attachment")
            "WatchFolder" -> localizer.localizedMsg("PermissionHubDtoBuilder.Watch_folder")
            "IssueWorkItem" -> localizer.localizedMsg("PermissionHubDtoBuilder.Issue_work_item")
            "Report" -> localizer.localizedMsg("PermissionHubDtoBuilder.Report")
            "Article" -> localizer.localizedMsg("PermissionHubDtoBuilder.Article")
            "ArticleComment" -> localizer.localizedMsg("PermissionHubDtoBuilder.Article_comment")
            else -> permission.persistentClass
        }
    }
}
