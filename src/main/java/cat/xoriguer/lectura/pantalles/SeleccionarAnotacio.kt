package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Anotacio

/**
 * Marca l'anotació com la que s'està editant.
 */
class SeleccionarAnotacio(
    private val anotacio: Anotacio,
    private val editant: MutableState<Anotacio?>
) : Function0<Unit> {
    /**
     * Any reader of editant sees this annotation as being edited.
     */
    override fun invoke() {
        editant.value = anotacio
    }
}
