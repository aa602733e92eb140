// Stand-in for the host's web-local scope API: the scope marker, scope-aware beans and their delegate.
package jetbrains.youtrack.api.webr

import jetbrains.youtrack.core.legacy.transactional
import kotlin.reflect.KProperty
import webr.framework.controller.BeanContainer

/** Marker of per-application beans; Spring keeps them plain singletons. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class LocalScoped

interface ContainerAware {
    val container: BeanContainer

    fun <T> transactionalInScope(block: () -> T): T = transactional(block)
}

class LocalScopedDelegate<T>(private val init: () -> T) {
    operator fun getValue(thisRef: ContainerAware, property: KProperty<*>): T = init()
}
