package cat.xoriguer.lectura.dades

/** Tipus de bloc de text: paràgraf, títol o subtítol. */
enum class TipusBloc { PARAGRAF, TITOL, SUBTITOL }
