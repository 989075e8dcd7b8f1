// Stand-in for Readium 2.x (org.readium.r2.shared.util): URITemplate, RFC 6570 templates in the
// level 1-3 forms the app's links use ({x}, {+x}, {#x}, {?x,y}, {&x}, {/x}, {.x}, {;x}).
package org.readium.r2.shared.util

import java.net.URLEncoder

data class URITemplate(val uri: String) {

    private val expressions: List<MatchResult> get() = Regex("\\{([^}]*)\\}").findAll(uri).toList()

    /** Names of the template's variables, in order, without duplicates. */
    val parameters: List<String>
        get() = expressions.flatMap { variables(it.groupValues[1]) }.distinct()

    /** Replaces each expression with its defined variables; undefined ones are left out. */
    fun expand(parameters: Map<String, String>): String =
        Regex("\\{([^}]*)\\}").replace(uri) { match ->
            val expr = match.groupValues[1]
            val op = expr.firstOrNull()?.takeIf { it in "+#./;?&" }
            val values = variables(expr).mapNotNull { name -> parameters[name]?.let { name to it } }
            if (values.isEmpty()) return@replace ""
            val reserved = op == '+' || op == '#'
            val named = op == ';' || op == '?' || op == '&'
            val parts = values.map { (name, value) ->
                val v = encode(value, reserved)
                if (!named) v else if (op == ';' && v.isEmpty()) name else "$name=$v"
            }
            val (first, sep) = when (op) {
                '+' -> "" to ","
                '#' -> "#" to ","
                '.' -> "." to "."
                '/' -> "/" to "/"
                ';' -> ";" to ";"
                '?' -> "?" to "&"
                '&' -> "&" to "&"
                else -> "" to ","
            }
            first + parts.joinToString(sep)
        }

    private fun variables(expr: String): List<String> =
        expr.trimStart('+', '#', '.', '/', ';', '?', '&').split(',')
            .map { it.trim().substringBefore(':').removeSuffix("*") }
            .filter { it.isNotEmpty() }

    private fun encode(value: String, reserved: Boolean): String {
        val encoded = URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
        if (!reserved) return encoded
        // Reserved expansion keeps the URI's reserved characters and existing escapes.
        return Regex("%(2[1346-9ABCF]|3[ABDF]|40|5[BD])").replace(encoded) { java.net.URLDecoder.decode(it.value, "UTF-8") }
    }
}
