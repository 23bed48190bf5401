package cat.xoriguer.lectura.dades

/** Un bloc de text d'un llibre, amb el seu tipus. */
data class Bloc(
    val text: String,
    val tipus: TipusBloc = TipusBloc.PARAGRAF,
)
