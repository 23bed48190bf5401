package cat.xoriguer.lectura

/** Un document trobat: ruta, nom i metadades. */
data class FitxerTrobat(val cami: String, val nom: String, val mida: Long, val modificat: Long)
