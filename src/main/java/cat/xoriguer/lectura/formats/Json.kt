/*
 * Parses a JSON string into nested Kotlin values: objects become maps that keep key order, arrays
 * become lists, and numbers become Double. A private reader walks the string with one shared
 * index, and each value method consumes its own text and leaves the index just past it. The
 * extension accessors then pull typed fields out of the result.
 */
package cat.xoriguer.lectura.formats

/** Lector de JSON mínim: objectes, llistes, cadenes, números (com a Double), booleans i null. */
object Json {
    /**
     * Trailing whitespace is consumed; anything after the first value is not read.
     */
    fun llegeix(s: String): Any? {
        val lect = Lector(s)
        val v = lect.valor()
        lect.espais()
        return v
    }

    private class Lector(val s: String) {
        var i = 0
        fun espais() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun valor(): Any? {
            espais()
            check(i < s.length) { "JSON incomplet" }
            return when (s[i]) {
                '{' -> objecte()
                '[' -> llista()
                '"' -> cadena()
                't' -> { i += 4; true }
                'f' -> { i += 5; false }
                'n' -> { i += 4; null }
                else -> numero()
            }
        }
        fun objecte(): Map<String, Any?> {
            val m = linkedMapOf<String, Any?>(); i++; espais()
            if (s[i] == '}') { i++; return m }
            // Each pass reads a key, steps over the colon, reads the value, then consumes one
            // separator; the loop ends once that character was the closing brace. A repeated key
            // keeps its last value.
            do { espais(); val k = cadena(); espais(); i++; m[k] = valor(); espais() } while (s[i++] != '}')
            return m
        }
        fun llista(): List<Any?> {
            val l = mutableListOf<Any?>(); i++; espais()
            if (s[i] == ']') { i++; return l }
            do { l += valor(); espais() } while (s[i++] != ']')
            return l
        }
        fun cadena(): String {
            val sb = StringBuilder(); i++
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return sb.toString()
                if (c != '\\') { sb.append(c); continue }
                when (val c2 = s[i++]) {
                    'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                    'b' -> sb.append('\b'); 'f' -> sb.append('\u000C'); 'u' -> {
                        sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4
                    }
                    else -> sb.append(c2)
                }
            }
            error("Cadena JSON sense acabar")
        }
        fun numero(): Double {
            val t = i
            // Digits plus sign, point and exponent characters are gathered, so "12" becomes 12.0.
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(t, i).toDouble()
        }
    }
}

// Accessors sobre el Map/List que retorna [Json.llegeix]
fun Any?.obj(k: String): Map<String, Any?>? = (this as? Map<*, *>)?.get(k) as? Map<String, Any?>
/**
 * A missing key or a value that is not a list gives an empty list rather than null.
 */
fun Any?.llista(k: String): List<Any?> = (this as? Map<*, *>)?.get(k) as? List<Any?> ?: emptyList()
fun Any?.text(k: String): String? = (this as? Map<*, *>)?.get(k) as? String
