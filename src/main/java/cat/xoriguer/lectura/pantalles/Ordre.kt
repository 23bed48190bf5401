/*
 * Defines the book sort criteria, each paired with its displayed label.
 */
package cat.xoriguer.lectura.pantalles

/** Criteris d’ordenació dels llibres. */
enum class Ordre(val nom: String) {
    RECENTS("Llegits fa poc"),
    TITOL("Títol"),
    AUTOR("Autor"),
    AFEGITS("Data del fitxer"),
    MIDA("Mida")
}
