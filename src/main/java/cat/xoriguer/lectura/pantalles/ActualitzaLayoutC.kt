/*
 * Saves each text layout result into the mutable state, so the latest layout can be read
 * elsewhere.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class ActualitzaLayoutC(
    private val layoutDelegate: MutableState<TextLayoutResult?>
) : (TextLayoutResult) -> Unit {
    override fun invoke(`it`: TextLayoutResult) {
        layoutDelegate.value = `it`
    }
}
