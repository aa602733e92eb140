// Stand-in for the host's transaction helpers over the current store.
package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.InMemoryEntityStore
import kotlinx.dnq.StoreContainer
import kotlinx.dnq.XdModel

object LegacyStoreContainer : StoreContainer {
    override val store: InMemoryEntityStore get() = XdModel.store
}

/** Joins the thread's transaction, or opens one that commits at the end and reverts on an exception. */
fun <T> transactional(block: () -> T): T = XdModel.store.transactional(false) { block() }

fun <T> transactionalReadonly(block: () -> T): T = XdModel.store.transactional(true) { block() }

/** Commits what the transaction changed so far (listeners fire) and keeps it open. */
fun flush() = XdModel.store.session().flush()

/** Drops what the transaction changed since the last flush and keeps it open. */
fun revert() = XdModel.store.session().revert()
