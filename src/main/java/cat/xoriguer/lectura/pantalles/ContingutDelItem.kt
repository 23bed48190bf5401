package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cat.xoriguer.lectura.dades.Anotacio

/**
 * Contingut de cada element de la llista d'anotacions.
 */
class ContingutDelItem(
    private val items: List<Anotacio>,
    private val obre: Function1<Anotacio, Unit>,
    private val editant: MutableState<Anotacio?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope, index: Int, it: Composer, changed: Int
    ) {
        sourceInformation(it, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed1 = changed
        // Scope is compared only when the caller left its two bits unset: 4 means changed, 2
        // unchanged.
        if ((changed1 and 6) == 0) changed1 = changed1 or (if (it.changed(scope)) 4 else 2)
        if ((changed1 and 48) == 0) changed1 = changed1 or (if (it.changed(index)) 32 else 16)
        // Skips only when the masked bits equal 146, meaning scope and index are unchanged; bit 1
        // forces a run.
        if (!it.shouldExecute((changed1 and 147) != 146, changed1 and 1)) it.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, changed1, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An index outside the list throws here.
            val anotacio = items[index]
            it.startReplaceGroup(-2121489639)
            sourceInformation(it, "CN(a)*134@7598L15,134@7578L35:CitesPantalla.kt#2sunbd")
            sourceInformationMarkerStart(it, -345529194, "CC(remember):CitesPantalla.kt#9igjgp")
            // Es torna a crear l'acció només si canvia l'anotació
            val anotacioCanviada = it.changed(anotacio)
            var seleccio = it.rememberedValue()
            // A new action is built on first composition or when the annotation at this index
            // changes; otherwise the stored one is reused.
            if (anotacioCanviada || seleccio === Composer.Empty) {
                seleccio = SeleccionarAnotacio(anotacio, editant)
                it.updateRememberedValue(seleccio)
            }
            @Suppress("UNCHECKED_CAST")
            val selecciona = seleccio as Function0<Unit>
            sourceInformationMarkerEnd(it)
            Fila(anotacio, true, obre, selecciona, it, 48)
            it.endReplaceGroup()
            // Closes the trace event only when one was started.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
