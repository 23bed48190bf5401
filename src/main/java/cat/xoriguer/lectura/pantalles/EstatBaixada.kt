/*
 * Holds a download's state: done with its book, failed with a message, or still downloading.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

sealed interface EstatBaixada {
    data class Fet(val llibre: Llibre) : EstatBaixada
    data class Error(val missatge: String) : EstatBaixada
    data object Baixant : EstatBaixada
}
