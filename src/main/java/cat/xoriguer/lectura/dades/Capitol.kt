package cat.xoriguer.lectura.dades

/** Una entrada de l'índex: títol i el bloc on comença. */
data class Capitol(
    val titol: String,
    val bloc: Int,
)
