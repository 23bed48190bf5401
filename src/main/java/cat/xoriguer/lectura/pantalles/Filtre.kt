/*
 * Defines four filter options, each paired with its display label.
 */
package cat.xoriguer.lectura.pantalles

internal enum class Filtre(val nom: String) {
    TOTES("Totes"), CITES("Cites"), NOTES("Notes"), MARCADORS("Marcadors")
}
