// Stand-in for the web framework's browser command: a script the browser evaluates.
package webr.framework.runtime.response

class JsCommandResponse(val script: String)
