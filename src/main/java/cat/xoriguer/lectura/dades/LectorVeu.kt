/*
 * Reads the blocks aloud one after another through the platform speech engine, advancing when an
 * utterance's callback reports success and stopping at the end or on failure. The torn counter is
 * bumped by every utterance and interruption, so callbacks from interrupted utterances do nothing.
 * comenca opens the speech session and registers atura in ControlVeu, and atura closes both.
 */
package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cat.xoriguer.lectura.Plataforma

/**
 * Gestor de la lectura en veu: un bloc darrere l'altre, avançant quan el
 * sintetitzador acaba.
 */
class LectorVeu(
    private val blocs: List<Bloc>,
    private val idioma: String,
    private val titol: String,
) {
    var velocitat by mutableStateOf(1f)
    var actiu by mutableStateOf(false)
        private set
    var index by mutableStateOf(0)
        private set

    /**
     * A callback only acts if the turn it captured is still the latest.
     */
    private var torn = 0

    fun comenca(desDe: Int) {
        if (!Plataforma.veu.disponible || blocs.isEmpty()) return
        // For example, desDe 9 with four blocks starts at block 3.
        index = desDe.coerceIn(0, blocs.lastIndex)
        if (!actiu) {
            actiu = true
            Plataforma.veu.sessio(true, titol)
            ControlVeu.atura = ::atura
        }
        parla()
    }

    private fun parla() {
        if (!actiu) return
        if (index > blocs.lastIndex) {
            atura()
            return
        }
        val mio = ++torn
        Plataforma.veu.parla(blocs[index].text, idioma, velocitat) {
            if (mio != torn || !actiu) return@parla
            if (it) {
                index++
                parla()
            } else atura()
        }
    }

    fun salta(n: Int) {
        if (!actiu) return
        torn++
        Plataforma.veu.atura()
        index = (index + n).coerceIn(0, blocs.lastIndex)
        actiu = true
        parla()
    }

    fun pausa() {
        if (!actiu) return
        actiu = false
        torn++
        Plataforma.veu.atura()
        // index is kept, so comenca(index) resumes at the same block.
        Plataforma.veu.sessio(false)
    }

    fun atura() {
        val era = actiu
        actiu = false
        torn++
        Plataforma.veu.atura()
        // The session is closed only if it was open, so a repeated atura does nothing more.
        if (era) Plataforma.veu.sessio(false)
        if (ControlVeu.atura == ::atura) ControlVeu.atura = null
    }
}
