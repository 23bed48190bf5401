package cat.xoriguer.lectura.pantalles

/**
 * [Navegacio] sobre un [Passador] de pàgines, expressant la posició en blocs perquè la barra,
 * l’etiqueta i la desada siguin les mateixes que a la resta de formats. [pagines] és la taula
 * bloc↔pàgina; [perFull] és quantes pàgines hi ha a cada full del Pager.
 */
class NavPagines(
    private val pas: Passador,
    private val pagines: List<Pair<Int, Int>>,
    private val pdf: Boolean,
    private val perFull: Int = 1,
) : Navegacio {

    /** La primera entrada de cada full del Pager. */
    private val inici = pagines.filterIndexed { i, _ -> i % perFull == 0 }

    /** En quin full del Pager estem. */
    private val actualP: Int get() = pas.actual

    /**
     * Example: 5 pages with perFull 2 keep entries 0, 2 and 4, so there are three sheets.
     */
    override val blocActual: Int get() = inici.getOrNull(actualP)?.first ?: 0
    override val actual: Int get() = actualP
    override val total: Int get() = inici.size

    /**
     * With one sheet or none the bar shows full; otherwise sheet 2 of 5 gives 0.5.
     */
    override val fraccio: Float
        get() = if (inici.size <= 1) 1f else actualP.toFloat() / (inici.size - 1)

    override val etiqueta: String
        get() {
            val p = actualP * perFull
            // On a last sheet that holds a single page, only that page is named.
            return if (perFull == 2 && p + 1 < pagines.size) "Pàgines ${p + 1}–${p + 2} de ${pagines.size}"
            else "Pàgina ${p + 1} de ${pagines.size}"
        }

    /** Full del Pager que conté el bloc [bloc]/[caracter]. */
    fun paginaDe(bloc: Int, caracter: Int = 0): Int = paginaDe(pagines, bloc, caracter) / perFull

    /** Número de pàgina, sense agrupar per fulls, que conté el bloc [bloc]/[caracter]. */
    fun numPagina(bloc: Int, caracter: Int = 0): Int = paginaDe(pagines, bloc, caracter)

    /** Salta al Pager al full [p] (clamp). [anima] per als botons; la barra es mou en sec. */
    private suspend fun ves(p: Int, anima: Boolean) =
        pas.ves(p.coerceIn(0, (inici.lastIndex).coerceAtLeast(0)), anima)

    override suspend fun vesABloc(bloc: Int, caracter: Int) = ves(paginaDe(bloc, caracter), false)

    /**
     * toInt truncates, so only f = 1 reaches the last sheet.
     */
    override suspend fun vesAFraccio(f: Float) = ves((f * (inici.size - 1)).toInt(), false)

    override suspend fun seguent() = ves(actualP + 1, true)

    override suspend fun anterior() = ves(actualP - 1, true)

    override suspend fun segueix(bloc: Int) {
        val p = paginaDe(bloc)
        // Going backwards it always moves; going forwards it does not when the current sheet
        // starts with this block.
        if (p != actualP && (p < actualP || inici.getOrNull(actualP)?.first != bloc)) ves(p, true)
    }

    // Desem l’inici del full visible; el caràcter va com a -(caràcter + 1) al lloc del desplaçament.
    override fun perDesar(): Pair<Int, Int> =
        inici.getOrNull(actualP)?.let { (bloc, caracter) -> bloc to -(caracter + 1) } ?: (0 to 0)
}
