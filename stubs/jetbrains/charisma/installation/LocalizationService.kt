// Stand-in for the host's localization service: switches the application locale and notifies the translators.
package jetbrains.charisma.installation

import java.util.Locale
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.legacy.transactional
import org.springframework.beans.factory.annotation.Autowired

class LocalizationService {
    @Autowired(required = false)
    var translators: List<ITranslator> = emptyList()

    fun changeLocale(locale: Locale) {
        val old = localizer.locale
        localizer.locale = locale
        transactional {
            translators.sortedBy { it.getOrdinal() }.forEach { it.toLocale(old, locale) }
        }
    }
}

val localizationService: LocalizationService get() = ServiceLocator.getBean("localizationService") as LocalizationService
