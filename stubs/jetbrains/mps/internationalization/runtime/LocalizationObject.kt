// Stand-in for the web runtime's localized text: a message key resolved through the host localizer.
package jetbrains.mps.internationalization.runtime

import jetbrains.youtrack.api.l10n.localizer

class LocalizationObject(val key: String) {
    override fun toString(): String = localizer.localizedMsg(key)
}
