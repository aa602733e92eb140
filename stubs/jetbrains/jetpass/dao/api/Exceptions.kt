// Stand-in for the Hub client library's DAO exceptions.
package jetbrains.jetpass.dao.api

open class DataAccessException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)

class ItemNotFoundException(message: String?, cause: Throwable? = null) : DataAccessException(message, cause)

class NotUniqueFieldException(message: String?, cause: Throwable? = null) : DataAccessException(message, cause)
