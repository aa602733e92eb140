// Stand-in for the web runtime's page component: the commands and script modules sent with its response.
package jetbrains.mps.webr.runtime.templateComponent

import jetbrains.mps.internationalization.runtime.LocalizationObject
import webr.framework.runtime.response.JsCommandResponse
import webr.framework.textBuilder.TBuilderContext

open class TemplateComponent {
    val commandResponses = mutableListOf<JsCommandResponse>()
    val scriptDependencies = linkedSetOf<String>()

    fun addCommandResponse(response: JsCommandResponse) {
        commandResponses += response
    }
}

object LinkUtil {
    // Records the script modules the page must load before the generated script runs.
    @JvmStatic
    fun addScriptDependencies(context: TBuilderContext, dependencies: List<String>) {
        context.scriptDependencies += dependencies
    }
}

class LocalizedLogicException(message: LocalizationObject) : RuntimeException(message.toString())
