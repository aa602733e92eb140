/*
 * Acts on a locale switch: if Hub integration is enabled, it calls update on the Hub permission
 * adapter for each Permission that the adapter reports as exported, and otherwise does nothing.
 */
package jetbrains.youtrack.ring.impl

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.ring.export.hubAdapterFactory
import org.springframework.stereotype.Component
import java.util.Locale

@Component
class HubPermissionTranslator : ITranslator {
  override fun toLocale(fromLocale: Locale, tolocale: Locale) {
    if (ringConfig.isEnabled) {
      val adapter = hubAdapterFactory.permissionAdapter
      Permission.values()
        .filter { adapter.isExported(it) }
        .forEach { adapter.update(it) }
    }
  }

  override fun getOrdinal(): Int = 200
}
