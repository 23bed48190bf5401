package cat.xoriguer.lectura.dades

/**
 * El progrés d'un llibre: la posició, el desplaçament dins d'aquesta, el
 * percentatge llegit i el moment de la darrera lectura.
 */
data class Progres(
    val posicio: Int,
    val desplacament: Int,
    val percent: Float,
    val darreraLectura: Long,
)
