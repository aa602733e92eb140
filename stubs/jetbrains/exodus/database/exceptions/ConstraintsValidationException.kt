// Stand-in for the persistence library's exception for a constraint broken at flush.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.ExodusException

class ConstraintsValidationException(message: String) : ExodusException(message)
