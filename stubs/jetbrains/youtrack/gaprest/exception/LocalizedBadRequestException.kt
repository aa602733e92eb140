// Stand-in for the REST framework's localized 400 error.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.api.l10n.localizer
import java.text.MessageFormat
import javax.ws.rs.BadRequestException

class LocalizedBadRequestException(messageKey: String, vararg args: Any?) :
        BadRequestException(MessageFormat.format(localizer.localizedMsg(messageKey), *args))
