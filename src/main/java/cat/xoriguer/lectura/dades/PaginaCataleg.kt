package cat.xoriguer.lectura.dades

/**
 * Una pàgina de resultats del catàleg; [seguent] apunta a la pàgina següent,
 * si n'hi ha.
 */
data class PaginaCataleg(
    val entrades: List<EntradaCataleg>,
    val seguent: String? = null,
    val titol: String? = null,
)
