// Stand-in for the host application's start: entity types, first-start data, lifecycle, scheduling and refactorings.
package jetbrains.charisma.main

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.charisma.service.userService
import jetbrains.charisma.ssl.keystore.keyStorage
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdMailSendProtocol
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.XdPersistentFile
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectPin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.ssl.XdKeyStorage
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdExternalServiceUser
import jetbrains.youtrack.persistent.XdProjectExportSpec
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.security.XdPermissionEntity
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scheduling.LocalScheduling
import jetbrains.youtrack.scheduling.LocalSchedulingRunner
import jetbrains.youtrack.security.securityCacheContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.singleton.XdSingletonEntityType
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging
import org.springframework.context.ApplicationContext

private val log = KotlinLogging.logger("jetbrains.charisma.main.HostApplication")

/** The Jira integration settings (bean `jiraIntegrationSettings`). */
class XdJiraIntegrationSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdSingletonEntityType<XdJiraIntegrationSettings>("JiraIntegrationSettings", LegacyStoreContainer)

    var jiraUrl: String? by xdStringProp()
}

/** New users join every group that takes new users (the all-users group among them). */
private object NewUserGroups : XdEntityListener<XdUser> {
    override fun addedSync(added: XdUser) {
        XdUserGroup.all().filter { it.addNewUser eq true }.toList().forEach { added.groups.add(it) }
    }
}

/** A changed project (archived, renamed) makes the security caches reload; new and removed ones reach them with Hub's recalculation. */
private object ProjectSecurityCaches : XdEntityListener<XdProject> {
    override fun updatedSync(old: XdProject, current: XdProject) = securityCacheContainer.invalidate()
}

object HostApplication {
    const val ROOT_LOGIN = "root"
    const val GUEST_LOGIN = "guest"
    const val SYSTEM_LOGIN = "system"

    /** The host's entity types (register them with the store before use). */
    val entityTypes: List<XdEntityType<*>> = listOf(
        XdUser, XdExternalServiceUser, XdSuperUser, XdUserGroup, XdUserProfile, XdRole, XdUserRole, XdPermissionEntity,
        XdProject, XdProjectPin, XdIssue, XdPersistentFile, XdOrganization, XdMailSendProtocol, XdNotificationsConfig,
        XdApplicationMetaData, XdProjectExportSpec, XdKeyStorage, XdStorageEntry, XdCustomFieldPrototype,
        XdProjectCustomField, XdBundle, XdUsersBundle, XdAppliedRefactoring, XdJiraIntegrationSettings
    )

    private var scheduler: LocalSchedulingRunner? = null

    fun registerEntityTypes() = XdModel.register(*entityTypes.toTypedArray())

    /**
     * What the application always has, created on its first start (again a no-op later): the all-users group, the
     * default roles, the root user (SYSTEM_ADMIN globally), the guest and a system user, and the settings singletons
     * (setup complete: the installation wizard is done). Its users join the all-users group here; after [start] new
     * users join the groups that take new users.
     */
    fun createInitialData(rootPassword: String = "root") = transactional {
        if (XdUserGroup.all().filter { it.allUsersGroup eq true }.firstOrNull() == null) {
            XdUserGroup.new("All Users") {
                description = "Every user"
                allUsersGroup = true
                addNewUser = true
            }
        }
        val roles = DefaultRole.values().associateWith { default ->
            XdRole.all().filter { it.name eq default.name }.firstOrNull() ?: XdRole.new {
                name = default.name
                description = default.description
                default.permissions.forEach { addPermission(it) }
            }
        }
        if (XdUser.all().filter { it.root eq true }.firstOrNull() == null) {
            userService.createRoot(ROOT_LOGIN, rootPassword, "Root")
            val root = XdUser.all().filter { it.root eq true }.firstOrNull()!!
            root.userRoles.add(XdUserRole.new { role = roles.getValue(DefaultRole.SYSTEM_ADMIN) })
        }
        userService.checkGuest()
        if (XdUser.all().filter { it.isSystem eq true }.firstOrNull() == null) {
            XdUser.new {
                login = SYSTEM_LOGIN
                fullName = "System"
                isSystem = true
                PrimitiveAssociationSemantics.setHashed(entity, "password", java.util.UUID.randomUUID().toString())
            }
        }
        val allUsers = xdAllUsersGroup
        XdUser.all().toList().forEach { if (allUsers !in it.groups.toList()) it.groups.add(allUsers) }
        XdApplicationMetaData.get().setupComplete = true
        listOf(keyStorage, trustStorage) // the key and trust storages exist from the first start
        XdNotificationsConfig.get()
    }

    /** The system user (every permission): the user background work of the host runs as. */
    fun systemUser(): XdUser = XdUser.all().filter { it.isSystem eq true }.firstOrNull()
        ?: throw IllegalStateException("No system user: the host data is not initialized")

    /** Calls changed() on every state listener waiting for `state`. */
    fun fireState(context: ApplicationContext, state: ApplicationState) {
        context.getBeansOfType(SingleElementApplicationStateListener::class.java).values
            .filter { it.state == state }
            .forEach { listener ->
                try {
                    listener.changed()
                } catch (e: Exception) {
                    log.error("State listener ${listener.javaClass.name} failed", e)
                }
            }
    }

    /** After the context is ready: SPRING_INITIALIZED listeners, AppLifecycleListener.start(). */
    fun start(context: ApplicationContext) {
        addLocalListener(XdUser, NewUserGroups)
        addLocalListener(XdProject, ProjectSecurityCaches)
        fireState(context, ApplicationState.SPRING_INITIALIZED)
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.start() }
    }

    /** Runs the scheduled jobs (LocalScheduling beans) until [stop]. */
    fun startScheduling(context: ApplicationContext) {
        scheduler = LocalSchedulingRunner(context.getBeansOfType(LocalScheduling::class.java).values).also { it.start() }
    }

    /** Runs every refactoring bean once (recorded ones are skipped). */
    fun applyRefactorings(context: ApplicationContext) =
        XdRefactoring.applyRefactorings(context.getBeansOfType(XdRefactoring::class.java).values)

    fun stop(context: ApplicationContext) {
        scheduler?.stop()
        scheduler = null
        context.getBeansOfType(AppLifecycleListener::class.java).values.forEach { it.stop() }
        removeLocalListener(XdUser, NewUserGroups)
        removeLocalListener(XdProject, ProjectSecurityCaches)
    }
}
