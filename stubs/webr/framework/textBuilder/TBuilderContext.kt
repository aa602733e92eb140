// Stand-in for the web framework's text builder: text with indentation.
package webr.framework.textBuilder

class TBuilderContext {
    private val text = StringBuilder()
    private var indent = 0
    val scriptDependencies = linkedSetOf<String>()

    fun append(s: String) {
        text.append(s)
    }

    fun appendIndent() {
        repeat(indent) { text.append("    ") }
    }

    fun appendNewLine() {
        text.append('\n')
    }

    fun increaseIndent() {
        indent++
    }

    fun decreaseIndent() {
        if (indent > 0) indent--
    }

    override fun toString() = text.toString()
}
