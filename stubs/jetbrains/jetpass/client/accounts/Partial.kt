// Stand-in for the Hub client library's partial: which fields a call asks for (sent as the `fields` parameter).
package jetbrains.jetpass.client.accounts

import jetbrains.jetpass.client.FieldPartial

/** One requested field with its sub-fields: the common supertype of the field classes nested in [Partial]. */
abstract class PartialField(val name: String, sub: Array<out PartialField>) {
    val sub: List<PartialField> = sub.toList()

    override fun toString() = if (sub.isEmpty()) name else "$name(${sub.joinToString(",")})"
}

abstract class Partial<T : PartialField>(val fields: List<T>) {
    override fun toString() = fields.joinToString(",")

    class User(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = User("id")
            val LOGIN = User("login")
            val NAME = User("name")
            val BANNED = User("banned")
            val GUEST = User("guest")
            fun PROFILE(vararg f: PartialField) = User("profile", f)
            @JvmName("PROFILE_") fun PROFILE(f: Array<PartialField>) = User("profile", f)
            fun GROUPS(vararg f: UserGroup) = User("groups", f)
            @JvmName("GROUPS_") fun GROUPS(f: Array<UserGroup>) = User("groups", f)
            fun TRANSITIVE_TEAMS(vararg f: ProjectTeam) = User("transitiveTeams", f)
            @JvmName("TRANSITIVE_TEAMS_") fun TRANSITIVE_TEAMS(f: Array<ProjectTeam>) = User("transitiveTeams", f)
            fun DETAILS(vararg f: Details) = User("details", f)
            @JvmName("DETAILS_") fun DETAILS(f: Array<Details>) = User("details", f)
            fun ALIASES(vararg f: Alias) = User("aliases", f)
            @JvmName("ALIASES_") fun ALIASES(f: Array<Alias>) = User("aliases", f)
            fun FAVORITE_PROJECTS(vararg f: Project) = User("favoriteProjects", f)
            @JvmName("FAVORITE_PROJECTS_") fun FAVORITE_PROJECTS(f: Array<Project>) = User("favoriteProjects", f)
        }
    }

    class UserGroup(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = UserGroup("id")
            val NAME = UserGroup("name")
            val DESCRIPTION = UserGroup("description")
            val ICON_URL = UserGroup("iconUrl")
            val AUTO_JOIN = UserGroup("autoJoin")
            fun ALIASES(vararg f: Alias) = UserGroup("aliases", f)
            @JvmName("ALIASES_") fun ALIASES(f: Array<Alias>) = UserGroup("aliases", f)
        }
    }

    class ProjectTeam(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = ProjectTeam("id")
            val NAME = ProjectTeam("name")
            fun PROJECT(vararg f: Project) = ProjectTeam("project", f)
            @JvmName("PROJECT_") fun PROJECT(f: Array<Project>) = ProjectTeam("project", f)
            fun ALIASES(vararg f: Alias) = ProjectTeam("aliases", f)
            @JvmName("ALIASES_") fun ALIASES(f: Array<Alias>) = ProjectTeam("aliases", f)
            fun USERS(vararg f: User) = ProjectTeam("users", f)
            @JvmName("USERS_") fun USERS(f: Array<User>) = ProjectTeam("users", f)
        }
    }

    class Role(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Role("id")
            val NAME = Role("name")
            val DESCRIPTION = Role("description")
            fun PERMISSIONS(vararg f: Permission) = Role("permissions", f)
            @JvmName("PERMISSIONS_") fun PERMISSIONS(f: Array<Permission>) = Role("permissions", f)
            fun ALIASES(vararg f: Alias) = Role("aliases", f)
            @JvmName("ALIASES_") fun ALIASES(f: Array<Alias>) = Role("aliases", f)
        }
    }

    class Permission(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Permission("id")
        }
    }

    class Resource(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Resource("id")
            val KEY = Resource("key")
            fun ALIASES(vararg f: Alias) = Resource("aliases", f)
            @JvmName("ALIASES_") fun ALIASES(f: Array<Alias>) = Resource("aliases", f)
            fun PROJECT(vararg f: Project) = Resource("project", f)
            @JvmName("PROJECT_") fun PROJECT(f: Array<Project>) = Resource("project", f)
        }
    }

    class Project(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Project("id")
            val NAME = Project("name")
        }
    }

    class Organization(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Organization("id")
            val KEY = Organization("key")
            val NAME = Organization("name")
            val DESCRIPTION = Organization("description")
            val ICON_URL = Organization("iconUrl")
            fun PROJECTS(vararg f: Project) = Organization("projects", f)
            @JvmName("PROJECTS_") fun PROJECTS(f: Array<Project>) = Organization("projects", f)
        }
    }

    class Service(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Service("id")
            val SECRET = Service("secret")
            val BASE_URLS = Service("baseUrls")
            val HOME_URL = Service("homeUrl")
            val TRUSTED = Service("trusted")
        }
    }

    class Alias(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Alias("id")
            val ACTION = Alias("action")
        }
    }

    class Details(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Details("id")
        }
    }

    class Certificate(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = Certificate("id")
            val DATA = Certificate("data")
            val NAME = Certificate("name")
            val DISABLED = Certificate("disabled")
        }
    }

    class KeyStore(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val ID = KeyStore("id")
            val NAME = KeyStore("name")
            fun DATA(vararg f: KeyStoreData) = KeyStore("data", f)
            @JvmName("DATA_") fun DATA(f: Array<KeyStoreData>) = KeyStore("data", f)
        }
    }

    class KeyStoreData(name: String, sub: Array<out PartialField> = emptyArray()) : PartialField(name, sub) {
        companion object {
            val BYTES = KeyStoreData("bytes")
            val PASSWORD = KeyStoreData("password")
        }
    }

    companion object {
        fun user(vararg f: User) = FieldPartial(*f)
        @JvmName("user_") fun user(f: Array<User>) = FieldPartial(*f)
        fun userGroup(vararg f: UserGroup) = FieldPartial(*f)
        @JvmName("userGroup_") fun userGroup(f: Array<UserGroup>) = FieldPartial(*f)
        fun projectTeam(vararg f: ProjectTeam) = FieldPartial(*f)
        @JvmName("projectTeam_") fun projectTeam(f: Array<ProjectTeam>) = FieldPartial(*f)
        fun role(vararg f: Role) = FieldPartial(*f)
        @JvmName("role_") fun role(f: Array<Role>) = FieldPartial(*f)
        fun permission(vararg f: Permission) = FieldPartial(*f)
        @JvmName("permission_") fun permission(f: Array<Permission>) = FieldPartial(*f)
        fun resource(vararg f: Resource) = FieldPartial(*f)
        @JvmName("resource_") fun resource(f: Array<Resource>) = FieldPartial(*f)
        fun project(vararg f: Project) = FieldPartial(*f)
        @JvmName("project_") fun project(f: Array<Project>) = FieldPartial(*f)
        fun organization(vararg f: Organization) = FieldPartial(*f)
        @JvmName("organization_") fun organization(f: Array<Organization>) = FieldPartial(*f)
        fun service(vararg f: Service) = FieldPartial(*f)
        @JvmName("service_") fun service(f: Array<Service>) = FieldPartial(*f)
        fun certificate(vararg f: Certificate) = FieldPartial(*f)
        @JvmName("certificate_") fun certificate(f: Array<Certificate>) = FieldPartial(*f)
        fun keyStore(vararg f: KeyStore) = FieldPartial(*f)
        @JvmName("keyStore_") fun keyStore(f: Array<KeyStore>) = FieldPartial(*f)
    }
}
