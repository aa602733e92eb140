// Stand-in for the web runtime's text builder entry: runs the body on a new context and returns the text.
package jetbrains.mps.webr.runtime.util

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent
import webr.framework.textBuilder.TBuilderContext

object ContentBuilder {
    @JvmStatic
    fun toString(body: _FunctionTypes._void_P1_E0<TBuilderContext>, @Suppress("UNUSED_PARAMETER") flag: Boolean, template: TemplateComponent): String {
        val context = TBuilderContext()
        body.invoke(context)
        template.scriptDependencies += context.scriptDependencies
        return context.toString()
    }
}
