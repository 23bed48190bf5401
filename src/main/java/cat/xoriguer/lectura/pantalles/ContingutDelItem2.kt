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
class ContingutDelItem2(
    private val items: List<Anotacio>,
    private val obre: Function1<Anotacio, Unit>,
    private val editant: MutableState<Anotacio?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope, index: Int, it: Composer, changed: Int
    ) {
        sourceInformation(it, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed1 = changed
        if ((changed1 and 6) == 0) changed1 = changed1 or (if (it.changed(scope)) 4 else 2)
        // Index bits: 32 for changed, 16 for unchanged, checked only when the caller left them at
        // 0.
        if ((changed1 and 48) == 0) changed1 = changed1 or (if (it.changed(index)) 32 else 16)
        // Runs the body unless both scope and index report unchanged; bit 1 passed as the force
        // flag overrides skipping.
        if (!it.shouldExecute((changed1 and 147) != 146, changed1 and 1)) it.skipToGroupEnd()
        else {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, changed1, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // An out-of-range index throws before any group is opened.
            val anotacio = items[index]
            it.startReplaceGroup(-743050806)
            sourceInformation(it, "CN(a)*132@7485L15,132@7464L36:CitesPantalla.kt#2sunbd")
            sourceInformationMarkerStart(it, 2054241252, "CC(remember):CitesPantalla.kt#9igjgp")
            // Es torna a crear l'acció només si canvia l'anotació
            val anotacioCanviada = it.changed(anotacio)
            var seleccio = it.rememberedValue()
            // The stored action is replaced when the annotation changes, so it never selects a
            // stale annotation.
            if (anotacioCanviada || seleccio === Composer.Empty) {
                seleccio = SeleccionarAnotacio2(anotacio, editant)
                it.updateRememberedValue(seleccio)
            }
            @Suppress("UNCHECKED_CAST")
            val selecciona = seleccio as Function0<Unit>
            sourceInformationMarkerEnd(it)
            Fila(anotacio, false, obre, selecciona, it, 48)
            it.endReplaceGroup()
            // Must pair with the start call above, under the same tracing check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
