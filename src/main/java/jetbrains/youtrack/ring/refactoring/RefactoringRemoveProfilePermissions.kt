/*
 * Deletes two profile permissions from Hub through the Hub API. Their Hub ids come from string
 * properties stored on the Hub settings entity.
 */
package jetbrains.youtrack.ring.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.ringApi
import jetbrains.youtrack.ring.persistence.ringSettings
import mu.KLogging

class RefactoringRemoveProfilePermissions : XdRefactoring() {
    companion object : KLogging()

    override val name: String = "Drop obsolete `Read Not Own Profile` and `Update Not Own Profile` permissions"

    override fun apply() {

        try {
            // The property holds the permission's Hub id; when it is null nothing is stored, and
            // no delete call is made for that permission.
            PrimitiveAssociationSemantics.get(ringSettings.entity, "\$\$permission_READ_NOT_OWN_PROFILE\$\$", String::class.java)?.let {
                ringApi.permissionDAO.client.deletePermission(it)
            }
            PrimitiveAssociationSemantics.get(ringSettings.entity, "\$\$permission_UPDATE_NOT_OWN_PROFILE\$\$", String::class.java)?.let {
                ringApi.permissionDAO.client.deletePermission(it)
            }
            // Marked applied when both lookups finish without an exception, including when neither
            // id was stored.
            markApplied()
        } catch (e: Exception) {
            logger.warn("Permission refactoring cannot be applied", e)
        }
    }
}
