// Stand-in for the persistence library's base exception.
package jetbrains.exodus

open class ExodusException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
