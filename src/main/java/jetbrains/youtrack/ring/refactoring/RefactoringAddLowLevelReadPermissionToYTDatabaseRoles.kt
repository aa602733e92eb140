/*
 * Moves roles off the stored ADMIN_APP permission. It finds that permission entity by its stored
 * enum constant name. On every role linked to it, it swaps the link for ADMIN_UPDATE_APP and
 * ADMIN_READ_APP, then deletes the old entity. When no such entity exists, roles are left as they
 * are and the refactoring is still marked applied.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.deprecated.PermissionImpl
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.asSequence
import mu.KLogging
import org.springframework.stereotype.Component

/**
 * This refactoring replaces ADMIN_APP permission in YouTrack internal roles with explicit permissions to read and
 * update app.
 */
@Component
class RefactoringAddLowLevelReadPermissionToYTDatabaseRoles : XdRefactoring() {
    override val name: String = "Add low level read admin permission to YouTrack internal persistent roles"

    override fun apply(meta: XdApplicationMetaData) {
        // Scans all Permission entities through raw queries and takes only the first whose stored
        // enum constant name equals ADMIN_APP.
        val permission = QueryOperations.queryGetAll("Permission").asSequence()
                .filter {
                    PrimitiveAssociationSemantics.get(it, "__ENUM_CONST_NAME__", String::class.java, null) == "ADMIN_APP"
                }.firstOrNull()

        if (permission != null) {
            XdRole.all().asSequence().forEach {
                val role = it.entity

                // Roles without ADMIN_APP get nothing new, because the two replacement permissions
                // are added only where the old link is removed.
                if (AssociationSemantics.getToMany(role, "permissions").contains(permission)) {
                    DirectedAssociationSemantics.removeToMany(role, "permissions", permission)

                    DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.ADMIN_UPDATE_APP.get())
                    DirectedAssociationSemantics.createToMany(role, "permissions", PermissionImpl.ADMIN_READ_APP.get())
                }
            }

            // Deleted only after every role has been processed, so the loop above can still match
            // roles against it.
            permission.delete()
        }

        markApplied()
    }

    companion object : KLogging()
}
