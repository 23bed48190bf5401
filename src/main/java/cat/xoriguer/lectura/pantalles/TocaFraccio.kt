/*
 * Wraps page mode, activity, settings and controls state holders, a coroutine scope and navigation
 * so a (Float) -> Unit callback can pass each fraction to toca.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class TocaFraccio(
    val perPagines: Boolean,
    val ultimaActivitatDelegate: MutableLongState,
    val ajustosDelegate: MutableState<Ajustos>,
    val controlsDelegate: MutableState<Boolean>,
    val scope: CoroutineScope,
    val nav: Navegacio
) : (Float) -> Unit {
    override fun invoke(fraccio: Float) {
        toca(perPagines, ultimaActivitatDelegate, ajustosDelegate, controlsDelegate, scope, nav, fraccio)
    }
}
