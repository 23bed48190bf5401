package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Anotacio

/**
 * Marca l'anotació com la que s'està editant.
 */
class SeleccionarAnotacio2(
    private val anotacio: Anotacio,
    private val editant: MutableState<Anotacio?>
) : Function0<Unit> {
    /**
     * Assigning the annotation marks it as the one being edited; readers of editant update.
     */
    override fun invoke() {
        editant.value = anotacio
    }
}
