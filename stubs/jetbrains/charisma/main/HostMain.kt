// Stand-in for the host's main-package helpers: state listeners, release date, navigation and iterable shortcuts.
package jetbrains.charisma.main

import java.util.Calendar
import java.util.GregorianCalendar
import jetbrains.youtrack.api.application.ApplicationState

/** The host calls changed() once, when the application reaches the given state. */
abstract class SingleElementApplicationStateListener(val state: ApplicationState) {
    abstract fun changed()
}

class ApplicationReleaseDateManager {
    fun getReleaseDateAsCaledar(): Calendar = GregorianCalendar(2024, Calendar.JANUARY, 15)
}

val applicationReleaseDateManager = ApplicationReleaseDateManager()

/** The page the current request returns to after login: none outside a web request. */
class SecurityNavigator {
    val afterLoginUrl: String? get() = null
}

val securityNavigator = SecurityNavigator()

fun <T> Iterable<T>.isEmpty(): Boolean = !iterator().hasNext()

@get:JvmName("isEmptyProperty")
val <T> Iterable<T>.isEmpty: Boolean get() = !iterator().hasNext()

fun <T> Iterable<T>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()

val <T> Iterable<T>.size: Int get() = count()
