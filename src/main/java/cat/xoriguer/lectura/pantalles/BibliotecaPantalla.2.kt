package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres
import cat.xoriguer.lectura.dades.VersioNova

/**
 * Reading .value during composition subscribes the caller to later changes.
 */
private fun readText(state: MutableState<String?>): String? = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFormat(state: MutableState<Format?>): Format? = state.value

private fun readText2(state: MutableState<String?>): String? { return state.value }
private fun readFlagB(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readBiblio(state: MutableState<PrefsBiblio>): PrefsBiblio = state.value

/**
 * Updates the screen state before saving with desa, so the new preferences stay in the state even
 * if saving throws.
 */
private fun canvia(state: MutableState<PrefsBiblio>, value: PrefsBiblio) {
    setBiblio(state, value)
    value.desa()
}

private fun readFlagC(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagD(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagE(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagF(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagG(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLlibre(state: MutableState<Llibre?>): Llibre? { return state.value }
private fun readFlagH(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagH(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVersio(state: MutableState<VersioNova?>): VersioNova? { return state.value }

/**
 * Amb el filtre actiu, nomes es veuen els llibres comencats i encara no acabats.
 */
private fun isVisible(progres: Map<String, Progres>, enCurs: MutableState<Boolean>, llibre: Llibre): Boolean {
    // With the filter off, every book is visible.
    if (readFlagB(enCurs)) {
        // A book with no progress entry counts as 0 and is hidden while the filter is on.
        val percent = progres[llibre.cami]?.percent ?: 0f
        // Both bounds are inclusive and written negated, so a NaN percent also hides the book. For
        // example, 0.5 is shown, while 0.0005 and 0.99 are hidden.
        if (!(0.001f <= percent) || !(percent <= 0.98f)) return false
    }
    return true
}
private fun readFlagI(state: MutableState<Boolean>): Boolean { return state.value }
private fun writeFlagI(state: MutableState<Boolean>, value: Boolean) { state.value = value }
