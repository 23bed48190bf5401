/*
 * Turns a horizontal position into a fraction of the full width and passes it to toca.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

internal class ArrossegamentX(
    private val toca: (Float) -> Unit,
    private val ampleTotal: Float,
    private val x0Delegate: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(x: Float) {
        // An offset of 50 plus an x of 150, over a width of 400, gives 0.5.
        toca((x0Delegate.value + x) / ampleTotal)
    }
}
