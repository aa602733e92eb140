/*
 * Builds a partial hub update for a user on top of the export builder's email and group helpers.
 * Only the id is always set; banned state, name, login, roles and groups, plus jabber, email and
 * locale inside a profile object, come from the new user only when hasChanges on the constructor's
 * user reports that property changed. The profile object is always attached, even when none of its
 * fields changed.
 */
package jetbrains.youtrack.ring.export.dto

import jetbrains.jetpass.rest.dto.JabberJSON
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.ProfileJSON
import jetbrains.jetpass.rest.dto.UserJSON
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.persistent.userRoles
import jetbrains.youtrack.ring.export.roleJsonBuilder
import jetbrains.youtrack.ring.hubUuidNotNull
import kotlinx.dnq.util.hasChanges

class UpdateUserHubDtoBuilder(private val oldEntity: XdUser) : ExportUserHubDtoBuilder() {
    override fun build(entity: XdUser): UserJSON {
        return UserJSON().apply {
            id = entity.hubUuidNotNull
            if (oldEntity hasChanges XdUser::banned) {
                banned = entity.banned
            }

            if (oldEntity hasChanges XdUser::fullName) {
                // The change is checked on fullName, but the value sent is visibleName.
                name = entity.visibleName
            }
            if (oldEntity hasChanges XdUser::login) {
                login = entity.login
            }

            profile = ProfileJSON().apply profile@{
                if (oldEntity hasChanges XdUser::jabberAccountName) {
                    jabber = JabberJSON().apply j@{
                        jabber = entity.jabberAccountName
                    }
                }
                if (oldEntity hasChanges XdUser::email) {
                    email = toEmailJson(entity)
                }

                // The locale sent is the edited user's, the application locale when the user has none.
                if (oldEntity.profile hasChanges XdUserProfile::locale) {
                    val userLocale = entity.profile.locale ?: XdApplicationMetaData.locale
                    locale = LocaleJSON().apply l@{
                        // For example, a locale with tag en-US is sent with name en_US, language
                        // en and region US.
                        name = userLocale.toLanguageTag().replace("-", "_")
                        language = userLocale.language
                        region = userLocale.country
                    }
                }

            }

            if (oldEntity hasChanges XdUser::userRoles) {
                // When roles change, project roles are built from all of the user's current roles,
                // not only the changed ones.
                projectRoles = roleJsonBuilder.toHubProjectRolesJson(entity.userRoles)
            }

            if (oldEntity hasChanges XdUser::groups) {
                groups = getUserGroupsJSON(entity)
            }
        }
    }
}
