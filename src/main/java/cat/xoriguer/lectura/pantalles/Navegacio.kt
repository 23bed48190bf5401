package cat.xoriguer.lectura.pantalles

/**
 * Navegació comuna per a qualsevol visor, sigui una llista o un Pager.
 *
 * Tota la posició va en blocs i no en files: el bloc actual és el mateix
 * valor independentment de quin visor estigui a sota, i la barra i l’etiqueta són les mateixes per
 * a qualsevol format.
 */
interface Navegacio {
    /** Índex del bloc actual. */
    val blocActual: Int
    /** Fracció llegida, 0f..1f. */
    val fraccio: Float
    /** Etiqueta de la posició: “33 %” / “Pàgina 24 de 355”. */
    val etiqueta: String
    /** Unitats: blocs o pàgines. */
    val total: Int
    /** Unitat actual (índex). */
    val actual: Int

    /**
     * Both implementations clamp out-of-range targets; caracter 0 means the start of the block.
     */
    suspend fun vesABloc(bloc: Int, caracter: Int = 0)
    suspend fun vesAFraccio(f: Float)
    /**
     * Both move one screen or sheet, animated.
     */
    suspend fun seguent()
    suspend fun anterior()
    /** Mou la vista fins al bloc [bloc] si cal, sense passar-se’n. */
    suspend fun segueix(bloc: Int)
    /** Posició per a desar: (bloc, desplaçament dins del bloc en unitats pròpies del format). */
    fun perDesar(): Pair<Int, Int>
}
