/*
 * Draw-behind callback that calls pintaCites on each draw with the current layout, the given
 * annotations and the theme from the settings.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextLayoutResult

import cat.xoriguer.lectura.dades.Anotacio

internal class FonsCites(
    private val meves: List<Anotacio>,
    private val ajustos: Ajustos,
    private val layoutDelegate: MutableState<TextLayoutResult?>
) : (DrawScope) -> Unit {
    override fun invoke(drawBehind: DrawScope) {
        // The layout is read at draw time, so it can still be null before the first layout pass.
        drawBehind.pintaCites(layoutDelegate.value, meves, ajustos.tema)
    }
}
