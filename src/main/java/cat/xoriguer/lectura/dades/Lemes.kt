package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma

/**
 * Lemari invers: reconstrueix el lema d'una paraula buscant pels seus codis.
 */
object Lemes {
    private val ALFA = mapOf(
        "ca" to "ABCDEFGHIJLMNOPQRSTUVXZÇŁŊ",
        "es" to "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ",
    )

    /** Trossos ja descarregats, per ruta: parells (forma, lema). */
    private val trossos = mutableMapOf<String, List<Pair<String, String>>>()

    fun codifica(paraula: String, idioma: String): List<Int>? {
        val alfa = ALFA[idioma] ?: return null
        var p = paraula.uppercase()
        if (idioma == "ca") p = p.replace(Regex("L[·.]L"), "Ł")
            .replace("NY", "Ŋ").replace(Regex("[-'·]"), "")
        val codi = mutableListOf<Int>()
        for (c0 in p) {
            val c = "ÀÁÂÄÈÉÊËÌÍÎÏÒÓÔÖÙÚÛÜ".indexOf(c0).let {
                if (it >= 0) "AAAAEEEEIIIIOOOOUUUU"[it] else c0
            }
            val i = alfa.indexOf(c)
            if (i < 0) return null
            codi.add(i)
        }
        return codi
    }

    fun clau(codi: List<Int>): String =
        codi.take(3).joinToString("") { it.toString().padStart(2, '0') }

    /**
     * Retorna els lemes possibles per a «paraula», consultant el tros del
     * lemari que correspon als tres primers codis; si no es pot descarregar,
     * el tros queda buit.
     */
    suspend fun bases(paraula: String, idioma: String): List<String> {
        val codi = codifica(paraula, idioma) ?: return emptyList()
        if (codi.size < 2) return emptyList()
        val arxiu = "$idioma/${clau(codi)}"
        val troç = trossos.getOrPut(arxiu) {
            try {
                Plataforma.descarrega("$WEB/$arxiu.txt").decodeToString().lines()
                    .filter { it.isNotBlank() }
                    .map { l ->
                        val c = l.split('\t')
                        c[0] to (c.getOrNull(1)?.takeIf { it.isNotBlank() } ?: c[0])
                    }
            } catch (e: Throwable) { emptyList() }
        }
        return troç.filter { codifica(it.first, idioma) == codi }.map { it.second }.distinct()
    }

    /**
     * Normalitza l'apòstrof tipogràfic i, si la cua després del primer
     * guionet o apòstrof només té pronoms febles, la treu.
     */
    fun senseClitics(paraula: String): String {
        var s = paraula.replace('’', '\'')  // normalitza el tipogràfic
        val m = Regex("^(?:[dlmnst]|qu)'", RegexOption.IGNORE_CASE).find(s)
        if (m != null) s = s.substring(m.range.last + 1)
        val j = s.indexOfFirst { it == '-' || it == '\'' }
        if (j > 0) {
            val parts = s.substring(j + 1).split('-', '\'').filter { it.isNotEmpty() }
            if (parts.isNotEmpty() && parts.all { it.lowercase() in PRONOMS }) s = s.substring(0, j)
        }
        return s
    }

    private val PRONOMS = setOf(
        "em", "et", "es", "se", "ens", "nos", "us", "vos", "el", "lo", "la", "els", "los", "les",
        "li", "ho", "en", "ne", "hi", "me", "te", "m", "t", "s", "l", "n", "ns", "ls",
    )

    private const val WEB = "https://lemari.example/paraules/dades/lemes"
}
