/*
 * Effect cleanup that stops the voice reader on dispose, doing nothing when the reader is null.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult
import cat.xoriguer.lectura.dades.LectorVeu

private class AturaVeuDispose(val veu: LectorVeu?) : DisposableEffectResult {
    override fun dispose() { veu?.atura() }
}
