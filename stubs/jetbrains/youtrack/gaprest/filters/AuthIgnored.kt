// Stand-in for the REST framework's marker of resources that do not require a signed-in user.
package jetbrains.youtrack.gaprest.filters

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class AuthIgnored
