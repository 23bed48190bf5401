package cat.xoriguer.lectura.dades

/** Dades d'una versió nova de l'aplicació. */
data class VersioNova(val versio: String, val notes: String, val baixada: String, val pagina: String)
