// Stand-in for the host's application lifecycle API: lifecycle listeners, application states and the rule engine.
package jetbrains.youtrack.api.application

interface AppLifecycleListener {
    fun start()
    fun stop()
}

abstract class AppLifecycleListenerAdapter : AppLifecycleListener {
    override fun start() {}
    override fun stop() {}
}

enum class ApplicationState { SPRING_INITIALIZED }

/** Per-thread nesting counter: a thread is ignored between add and the matching remove. */
open class ThreadIgnoreMarker {
    private val depth = ThreadLocal.withInitial { 0 }

    fun addIgnoreThread() = depth.set(depth.get() + 1)

    fun removeIgnoreThread() = depth.set(maxOf(0, depth.get() - 1))

    val isIgnoreThread: Boolean get() = depth.get() > 0
}

/** The host's workflow rule engine: rules are not run for changes of an ignored thread. */
class RuleEngine : ThreadIgnoreMarker()

val ruleEngine = RuleEngine()
