package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableFloatState

/**
 * Posa el lliscant a la posició [obj].
 */
private fun estadistiquesPantallaEfecte(
    obj: Int,
    lliscant: MutableFloatState
){
    // Writing the Float value moves the slider; Int positions convert exactly only up to 2^24.
    lliscant.floatValue = obj.toFloat()
}
