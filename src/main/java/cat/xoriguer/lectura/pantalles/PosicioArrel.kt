/*
 * Positioning callback that stores this node's x in the root, minus the reference x held in
 * xArrelDelegate, into x0Delegate.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

internal class PosicioArrel(
    private val xArrelDelegate: MutableState<Float>,
    private val x0Delegate: MutableState<Float>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordenades: LayoutCoordinates) {
        // A root x of 300 with a reference of 100 stores 200.
        x0Delegate.value = coordenades.positionInRoot().x - xArrelDelegate.value
    }
}
