package cat.xoriguer.lectura.dades

/**
 * Un llibre electrònic, amb la portada i les metadades que se n'hagin pogut
 * llegir.
 */
data class Llibre(
    val cami: String,
    val nomFitxer: String,
    val format: Format,
    val mida: Long,
    val modificat: Long,
    val titol: String,
    val autor: String?,
    val serie: String? = null,
    val portada: ByteArray? = null,
    val id: String? = null,
    /** Marcat com a llegit (acabat). */
    val llegit: Boolean = false,
) {
    /** El nom del fitxer net: sense extensió ni guions baixos. */
    val nomNet: String get() = Biblioteca.titolDeNom(nomFitxer)
}
