package cat.xoriguer.lectura.dades

/** Taula de continguts: blocs i capítols. */
data class Contingut(
    val blocs: List<Bloc>,
    val capitols: List<Capitol>,
)
