/*
 * Immutable value holding a word, its definition, language, book string and Long data.
 */
package cat.xoriguer.lectura.dades

data class Paraula(
    val paraula: String,
    val definicio: String,
    val idioma: String,
    val llibre: String,
    val data: Long,
)
