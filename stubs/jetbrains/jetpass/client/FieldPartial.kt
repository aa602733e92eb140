// Stand-in for the Hub client library's partial built from a list of fields.
package jetbrains.jetpass.client

import jetbrains.jetpass.client.accounts.Partial
import jetbrains.jetpass.client.accounts.PartialField

class FieldPartial<T : PartialField>(vararg fields: T) : Partial<T>(fields.toList()) {
    companion object {
        operator fun <T : PartialField> invoke(fields: Array<T>): FieldPartial<T> = FieldPartial(*fields)
    }
}
