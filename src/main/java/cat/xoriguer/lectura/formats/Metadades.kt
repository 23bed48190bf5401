package cat.xoriguer.lectura.formats

/** Metadades d'un document (títol, autor, sèrie i portada). */
data class Metadades(
    val titol: String?,
    val autor: String?,
    val serie: String? = null,
    val portada: ByteArray? = null,
)
