// Stand-in for the host's refactoring runner: each refactoring applied once and recorded in the database.
package jetbrains.youtrack.refactoring

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.XdApplicationMetaData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdRequiredStringProp
import mu.KotlinLogging

private val log = KotlinLogging.logger("jetbrains.youtrack.refactoring")

/** The record of one applied refactoring, by class name. */
class XdAppliedRefactoring(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAppliedRefactoring>("AppliedRefactoring", LegacyStoreContainer)

    var refactoringClass by xdRequiredStringProp()
}

abstract class XdRefactoring {
    open val name: String get() = javaClass.simpleName

    open fun apply() {}

    open fun apply(meta: XdApplicationMetaData) = apply()

    open fun shouldApply(): Boolean = !isRecorded()

    fun markApplied() = transactional {
        if (!isRecorded()) XdAppliedRefactoring.new { refactoringClass = this@XdRefactoring.javaClass.name }
    }

    private fun isRecorded(): Boolean = transactional {
        XdAppliedRefactoring.all().filter { it.refactoringClass eq this@XdRefactoring.javaClass.name }.isNotEmpty
    }

    companion object {
        /** Runs the refactorings of every list the container holds (its property `refactoringLists`), in order. */
        fun applyAll(container: RefactoringContainer) {
            val lists = container.javaClass.methods.firstOrNull { it.name == "getRefactoringLists" && it.parameterCount == 0 }
                ?.invoke(container) as? List<*> ?: emptyList<Any>()
            applyRefactorings(lists.filterIsInstance<RingContextRefactoringList>().flatMap { it.refactorings }, container.name)
        }

        /** One run: each refactoring that should apply is applied in its own transaction; a failure is logged. */
        fun applyRefactorings(refactorings: Iterable<XdRefactoring>, context: String = "host") {
            for (refactoring in refactorings) {
                try {
                    if (refactoring.shouldApply()) {
                        log.info { "Applying refactoring [${refactoring.name}] ($context)" }
                        transactional { refactoring.apply(xdApplicationMetaData) }
                    }
                } catch (e: Exception) {
                    log.error("Refactoring [${refactoring.name}] failed", e)
                }
            }
        }
    }
}

interface RefactoringContainer {
    val name: String
}

abstract class RingContextRefactoringList {
    var refactorings: List<XdRefactoring> = emptyList()
}

fun <T : XdEntity> XdQuery<T>.processInBatches(messageFormat: String, batchSize: Int, action: (T) -> Unit) {
    var done = 0
    while (true) {
        val batch = drop(done).take(batchSize).toList()
        if (batch.isEmpty()) break
        batch.forEach(action)
        flush()
        done += batch.size
        log.info(messageFormat.format(done))
    }
}

fun <T : XdEntity> XdMutableQuery<T>.processInBatchesReducingSequence(messageFormat: String, batchSize: Int, action: (T) -> Unit) {
    var done = 0
    var previous = emptyList<T>()
    while (true) {
        val batch = take(batchSize).toList()
        // Stops when the action left the elements in place, instead of looping over them again.
        if (batch.isEmpty() || batch == previous) break
        previous = batch
        batch.forEach(action)
        flush()
        done += batch.size
        log.info(messageFormat.format(done))
    }
}
