// Stand-in for the host's default roles: name, description, Hub key and permissions of each.
package jetbrains.youtrack.core.security

enum class DefaultRole(val description: String?, val hubRoleKey: String, val permissions: Iterable<Permission>) {
    SYSTEM_ADMIN("Full access to the application", "youtrack-system-admin", Permission.values().toList()),
    PROJECT_ADMIN("Manages projects", "youtrack-project-admin", Permission.values().filter { !it.isGlobal || it == Permission.ADMIN_READ_APP }),
    DEVELOPER("Works on issues", "youtrack-developer", listOf(
        Permission.READ_PROJECT_BASIC, Permission.READ_ISSUE, Permission.CREATE_ISSUE, Permission.UPDATE_ISSUE,
        Permission.CREATE_WORK_ITEM, Permission.UPDATE_WORK_ITEM, Permission.READ_ARTICLE, Permission.CREATE_ARTICLE,
        Permission.UPDATE_ARTICLE, Permission.READ_ARTICLE_COMMENT, Permission.CREATE_ARTICLE_COMMENT,
        Permission.READ_REPORT, Permission.CREATE_REPORT, Permission.CREATE_WATCH_FOLDER
    ))
}
