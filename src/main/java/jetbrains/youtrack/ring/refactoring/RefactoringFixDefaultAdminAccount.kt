/*
 * Repairs users whose login or full name still holds a placeholder value, first in the local user
 * record and then in Hub through the accounts user client. A placeholder login becomes the user's
 * email, or a generated login when there is no email. A placeholder name becomes the user's login.
 * Any exception outside the inner Hub login update is logged, and the refactoring is then left
 * unmarked.
 */
package jetbrains.youtrack.ring.refactoring

import javax.ws.rs.WebApplicationException
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.ring.client.hubClient
import jetbrains.youtrack.ring.hubUuid
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import mu.KLogging
import org.springframework.stereotype.Component

@Component
class RefactoringFixDefaultAdminAccount : XdRefactoring() {
    override val name = "Fix the default admin account login and name (JT-52698)"

    override fun apply(meta: XdApplicationMetaData) {
        try {
            val client = hubClient.accountsClient.userClient

            XdUser.findUser("default_admin_login")?.let { userWithLoginToFix ->
                userWithLoginToFix.login = userWithLoginToFix.email ?: generateLogin()

                // Users without a Hub id are changed only locally.
                userWithLoginToFix.hubUuid?.let { hubUuid ->
                    try {
                        client.updateUser(hubUuid, UserJSON().apply {
                            login = userWithLoginToFix.login
                        })
                    } catch (e: WebApplicationException) {
                        // Hub rejected the new login, so the local placeholder is restored to keep
                        // both sides equal. If the name also needs fixing, it then becomes
                        // "default_admin_login".
                        userWithLoginToFix.login = "default_admin_login"
                        logger.warn("Can't fix root user login due to unique constraint violation")
                    }
                }
            }

            // Runs after the login fix, so the new name copies the already repaired login.
            XdUser.filter { eq(it.fullName, "default_admin_name") }.firstOrNull()?.let { userWithNameToFix ->
                userWithNameToFix.fullName = userWithNameToFix.login

                userWithNameToFix.hubUuid?.let { hubUuid ->
                    client.updateUser(hubUuid, UserJSON().apply {
                        name = userWithNameToFix.fullName
                    })
                }
            }

            markApplied()
        } catch (e: Exception) {
            logger.warn("Failed to override default admin username", e)
        }
    }

    /**
     * Appends '1' until no user has that login. With root and root1 taken, it returns root11.
     */
    private fun generateLogin(): String {
        var login = "root"
        while (XdUser.findUser(login) != null) {
            login += '1'
        }
        return login
    }

    companion object : KLogging()
}
