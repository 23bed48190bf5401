/*
 * Immutable value pairing a book's path, title and nullable author with an integer day.
 */
package cat.xoriguer.lectura.dades

data class LlibreAcabat(
    val cami: String,
    val titol: String,
    val autor: String?,
    val dia: Int,
)
