// Stand-in for the host's configuration utilities: whether this is a hosted installation.
package jetbrains.charisma.main

object ConfigurationUtil {
    @get:JvmName("isYoutrackHostedProperty")
    val isYoutrackHosted: Boolean get() = isYoutrackHosted()

    fun isYoutrackHosted(): Boolean = ConfigurationParameter.getParameter("jetbrains.youtrack.hosted").toBoolean()
}
