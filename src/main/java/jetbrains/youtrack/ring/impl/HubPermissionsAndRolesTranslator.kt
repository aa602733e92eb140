/*
 * Handles a locale change by pushing every exported permission and every exported role through the
 * hub adapters, and only when ring integration is enabled.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.ring.export.hubAdapterFactory
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class HubPermissionsAndRolesTranslator : ITranslator {
    override fun getOrdinal() = 200

    /**
     * Only the integration flag gates the update; neither locale argument is read.
     */
    override fun toLocale(fromLocale: Locale, tolocale: Locale) {
        if (ringConfig.isEnabled) {
            with(hubAdapterFactory.permissionAdapter) {
                Permission.values().filter { isExported(it) }.forEach { update(it) }
            }
            with(hubAdapterFactory.roleAdapter) {
                XdRole.all().toList().filter { isExported(it) }.forEach { update(it) }
            }
        }
    }
}
