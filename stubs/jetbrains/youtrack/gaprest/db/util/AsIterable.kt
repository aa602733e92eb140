// Stand-in for the REST framework's query helper: a store query as an Iterable.
package jetbrains.youtrack.gaprest.db.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable as dnqAsIterable

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = dnqAsIterable()
