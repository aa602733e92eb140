/*
 * Removes every stored link to Hub when a configuration switch is set. It clears the Hub uuid on
 * user groups, users, projects, roles, permissions and the application metadata, and deletes the
 * Hub export log messages.
 */
package jetbrains.youtrack.ring.refactoring

import jetbrains.charisma.main.ConfigurationParameter
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.ring.hubUuid
import jetbrains.youtrack.ring.persistence.ringSettings
import jetbrains.youtrack.ring.ringAuditLog
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringCleanUpAllRingData : XdRefactoring() {
    companion object : KLogging()

    override val name: String = "Clean up all Hub mappings"

    /**
     * Only checks that the parameter is present, so any value turns the cleanup on.
     */
    override fun shouldApply(): Boolean = ConfigurationParameter.getParameter("jetbrains.youtrack.ring.clearLinks") != null

    override fun apply() {
        ringAuditLog.log("Executing clear links refactoring. All Hub mappings will be cleared.")

        // Entities are processed in batches of 100, and the running count fills the %d in the
        // progress message.
        XdUserGroup.all().processInBatches("Removed Hub uuids from %d user group(s)", 100) { userGroup ->
            userGroup.hubUuid = null
        }

        XdUser.all().processInBatches("Removed Hub uuids from %d user(s)", 100) { user ->
            user.hubUuid = null
        }

        // These messages are deleted rather than edited, so the sequence being iterated shrinks as
        // it goes; that is why the reducing-sequence batch helper is used here instead of
        // processInBatches.
        ringSettings.profile.messages.processInBatchesReducingSequence("Removed %d message(s) from Hub export log", 100) { message ->
            message.delete()
        }

        XdProject.all().processInBatches("Removed Hub uuids from %d projects", 100) { project ->
            project.hubUuid = null
        }

        XdRole.all().processInBatches("Removed Hub uuids from %d roles", 100) { role ->
            role.hubUuid = null
        }

        // Permissions are enum values rather than stored entities, so they are cleared in a single
        // pass without batching, and the log reports the total number of values.
        Permission.values().forEach {
            it.hubUuid = null
        }
        logger.info("$name: Removed Hub uuids from ${Permission.values().size} permissions")

        // The application-wide Hub uuid is cleared last, after every per-entity mapping.
        xdApplicationMetaData.hubUuid = null
        logger.info("Removed Hub uuid from YouTrack metadata")
    }
}
