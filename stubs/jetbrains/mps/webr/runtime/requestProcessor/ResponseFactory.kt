// Stand-in for the web runtime's response factory: scripts for the browser.
package jetbrains.mps.webr.runtime.requestProcessor

import webr.framework.runtime.response.JsCommandResponse

object ResponseFactory {
    @JvmStatic
    fun getJsResponseFactory() = JsResponseFactory

    object JsResponseFactory {
        fun getEvalResponse(script: String) = JsCommandResponse(script)
    }
}
