/*
 * Effect cleanup that resets ControlTecles.volum to null when the effect is disposed.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult
import cat.xoriguer.lectura.dades.ControlTecles

internal class VolumNullDispose : DisposableEffectResult {
    override fun dispose() { ControlTecles.volum = null }
}
