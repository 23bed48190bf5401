/*
 * Guesses a text's language from how many of its first 3000 words fall in each language's
 * common-word set.
 */
package cat.xoriguer.lectura.dades

/** Detecció de l'idioma d'un text per les paraules més freqüents. */
object Idioma {
    private val PARAULES = mapOf(
        "ca" to setOf("de","la","el","i","que","en","a","les","els","per","un","una","amb","no","és","del","es","al","va"),
        "es" to setOf("de","la","que","el","en","y","los","las","del","se","por","un","una","con","no","es","para","su","al"),
        "en" to setOf("the","and","of","to","in","is","that","it","with","was","for","his","her","he","she","but","not"),
        "fr" to setOf("le","la","les","et","des","est","que","qui","dans","pour","une","pas","sur","au","du","il","avec"),
    )

    fun detecta(text: String): String {
        // Any run of non-letters splits words, so "l'home" yields "l" and "home".
        val paraules = text.lowercase().split(Regex("[^\\p{L}]+")).filter { it.isNotEmpty() }.take(3000)
        // Ties go to the earliest entry, so text without any listed word yields "ca".
        return PARAULES.maxByOrNull { (_, set) -> paraules.count { it in set } }?.key ?: ""
    }
}
