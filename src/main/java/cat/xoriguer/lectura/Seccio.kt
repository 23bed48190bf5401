/*
 * Six fixed section values, ordered as declared.
 */
package cat.xoriguer.lectura

enum class Seccio { BIBLIOTECA, CITES, GRATUITS, DICCIONARI, DUPLICATS, ESTADISTIQUES }
