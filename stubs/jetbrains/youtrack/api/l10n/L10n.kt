// Stand-in for the host's localization API: translators called on a locale change and the localizer.
package jetbrains.youtrack.api.l10n

import java.util.Locale

interface ITranslator {
    fun toLocale(fromLocale: Locale, tolocale: Locale)
    fun getOrdinal(): Int
}

val localizer = Localizer()
