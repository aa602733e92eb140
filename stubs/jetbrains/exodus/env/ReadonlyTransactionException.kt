// Stand-in for the persistence library's exception for a write in a read-only transaction.
package jetbrains.exodus.env

import jetbrains.exodus.ExodusException

class ReadonlyTransactionException(message: String = "Can't write in a read-only transaction") : ExodusException(message)
