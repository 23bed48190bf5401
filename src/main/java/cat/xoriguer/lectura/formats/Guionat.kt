package cat.xoriguer.lectura.formats

/**
 * Guionat: insereix guions suaus entre síl·labes (català i castellà) i manté la correspondència
 * de posicions entre el text original i el text mostrat.
 */
class Guionat private constructor(
    val text: String,
    private val aMostrat: IntArray,
    private val aOriginal: IntArray,
) {
    /** Posició a la versió amb guions suaus, que és la que es mostra. */
    fun mostrat(i: Int): Int = aMostrat[i.coerceIn(0, aMostrat.lastIndex)]

    /** Posició al text original, sense guions. */
    fun original(i: Int): Int = aOriginal[i.coerceIn(0, aOriginal.lastIndex)]

    companion object {
        const val GUIO = '\u00AD'              // guió suau: no es veu si no cal tallar la línia

        private const val VOCALS = "aeiouàáèéíïòóúüy"
        private const val LLETRES_MIN_ABANS = 2
        private const val LLETRES_MIN_DESPRES = 3

        // Grups de consonants que no es separen.
        private val INSEPARABLES = setOf(
            "bl", "br", "cl", "cr", "dr", "fl", "fr", "gl", "gr", "pl", "pr", "tr", "kl", "kr", "vr",
        )

        fun de(text: String, idioma: String): Guionat {
            // The extra slot lets the end position, text.length, be mapped too.
            val parteix = BooleanArray(text.length + 1)
            // Other languages get no breaks, so the shown text equals the original and both maps
            // are the identity.
            if (idioma == "ca" || idioma == "es") {
                var i = 0
                while (i < text.length) {
                    if (text[i].isLetter()) {
                        val inici = i
                        // el punt volat entre lletres (l·l) no trenca la paraula
                        while (i < text.length &&
                            (text[i].isLetter() || (text[i] == '·' && i + 1 < text.length && text[i + 1].isLetter()))
                        ) i++
                        for (p in sillabes(text.substring(inici, i), idioma)) parteix[inici + p] = true
                    } else i++
                }
            }
            val suaus = parteix.count { it }
            val mostrat = StringBuilder(text.length + suaus)
            val aMostrat = IntArray(text.length + 1)
            val aOriginal = IntArray(text.length + suaus + 1)
            for (i in text.indices) {
                if (parteix[i]) {
                    aOriginal[mostrat.length] = i
                    mostrat.append(GUIO)
                }
                aMostrat[i] = mostrat.length
                aOriginal[mostrat.length] = i
                mostrat.append(text[i])
            }
            aMostrat[text.length] = mostrat.length
            aOriginal[mostrat.length] = text.length
            return Guionat(mostrat.toString(), aMostrat, aOriginal)
        }

        /** Per on es parteixen les paraules, en punts respecte a l'inici de la paraula. */
        fun sillabes(paraula: String, idioma: String): List<Int> {
            // Words with fewer than 5 letters are never split.
            if (paraula.count { it.isLetter() } < 5) return emptyList()
            val p = paraula.lowercase()
            // v = vocal, c = consonant (y i u fan de vocal o de consonant segons el context)
            val v = CharArray(p.length) { i ->
                when {
                    p[i] == '·' -> '·'
                    // A u between q/g and e/i is silent, so it counts as a consonant.
                    p[i] == 'u' && i > 0 && (p[i - 1] == 'q' || p[i - 1] == 'g') &&
                        i + 1 < p.length && p[i + 1] in "eiéèí" -> 'c'
                    p[i] == 'y' && !(i + 1 < p.length && p[i + 1] in VOCALS) ->
                        if (i > 0 && p[i - 1] in VOCALS) 'v' else 'c'
                    // A y before a vowel is a consonant (ny, joya).
                    p[i] == 'y' -> 'c'
                    p[i] in VOCALS -> 'v'
                    else -> 'c'
                }
            }
            // For "paraula", cuts are found at 2 and 5. Position 5 leaves only 2 letters after it,
            // so the result is [2], giving "pa-raula".
            val trobats = mutableListOf<Int>()
            var i = 0
            while (i < p.length) {
                if (v[i] != 'v') { i++; continue }
                // A run of vowels is one nucleus, so no cut ever falls between two vowels.
                while (i < p.length && v[i] == 'v') i++
                val nucliF = i
                while (i < p.length && v[i] != 'v') i++      // les consonants fins a la vocal següent
                if (i >= p.length) break
                tallEntre(p, nucliF, i, idioma)?.let { trobats += it }
            }
            return trobats.filter {
                it >= LLETRES_MIN_ABANS && p.length - it >= LLETRES_MIN_DESPRES &&
                    p[it - 1] != '·' && p[it] != '·'
            }
        }

        private fun tallEntre(p: String, a: Int, b: Int, idioma: String): Int? {
            val t = p.substring(a, b)
            val digrafs = if (idioma == "es") setOf("ch", "ll", "rr", "qu", "gu") else setOf("ny", "ll", "qu", "gu")
            fun unitat(i: Int) = i + 1 < b && p.substring(i, i + 2) in digrafs
            return when {
                t.isEmpty() -> null
                '·' in t -> null                       // no es parteix pel punt volat
                // A single consonant goes with the next syllable. Two consonants are split unless
                // they form a cluster or digraph.
                t.length == 1 -> a
                t.length == 2 -> if (t in INSEPARABLES || t in digrafs) a else a + 1
                t.length == 3 -> when {
                    unitat(a + 1) -> a + 1             // la parella final és un dígraf: es talla abans
                    unitat(a) -> a + 2                 // la parella inicial és un dígraf: es talla després
                    // For example, "ntr" in "contra" is cut before "tr".
                    t.substring(1) in INSEPARABLES -> a + 1
                    else -> a + 2
                }
                else -> {
                    // With four or more consonants, the last two stay together if inseparable;
                    // otherwise only the last one moves, so "nstr" gives "ins-tr".
                    val t2 = p.substring(b - 2, b)
                    if (t2 in INSEPARABLES) b - 2 else b - 1
                }
            }
        }
    }
}
