package cat.xoriguer.lectura.dades

/** Detecció de l'idioma d'un text per les paraules més freqüents. */
object Idioma {
    private val PARAULES = mapOf(
        "" to setOf("","","","","","","","","","","","","","","","","","",""),
        "" to setOf("","","","","","","","","","","","","","","","","","",""),
        "" to setOf("the","and","","","","","that","","with","was","for","his","her","","she","but","not"),
        "" to setOf("","","","","","","","","","","","","","","","",""),
    )

    fun detecta(text: String): String {
        val paraules = text.lowercase().split(Regex("")).filter { it.isNotEmpty() }.take(3000)
        return PARAULES.maxByOrNull { (_, set) -> paraules.count { it in set } }?.key ?: ""
    }
}
