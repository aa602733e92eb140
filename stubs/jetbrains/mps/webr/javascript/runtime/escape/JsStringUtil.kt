// Stand-in for the web runtime's JavaScript escaping: text for inside a quoted string literal.
package jetbrains.mps.webr.javascript.runtime.escape

object JsStringUtil {
    @JvmStatic
    fun stringLiteral(text: String): String = buildString {
        text.forEachIndexed { i, c ->
            when {
                c == '\\' || c == '"' || c == '\'' -> append('\\').append(c)
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c == '/' && i > 0 && text[i - 1] == '<' -> append("\\/")
                c < ' ' || c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
    }
}
