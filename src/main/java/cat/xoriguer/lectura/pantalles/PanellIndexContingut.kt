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
import androidx.compose.runtime.internal.rememberComposableLambda

import cat.xoriguer.lectura.dades.Anotacio

class PanellIndexContingut(
    private val items: List<Anotacio>,
    private val vesA: (Anotacio) -> Unit,
    private val tanca: () -> Unit,
    private val editant: MutableState<Anotacio?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer,"CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Only asks the composer when the caller left bits 0x6 unset: 4 means scope changed, 2
        // means unchanged.
        if ((changed and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // The same check for the index in bits 0x30: 32 means changed, 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(i)) 32 else 16
        }
        // The body is skipped only when the masked bits equal 0x92, with scope and index both
        // reported unchanged.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val anotacio = items[i]
            composer.startReplaceGroup(-975953805)
            sourceInformation(composer,"CN(a)*628@37376L15,628@37393L90,628@37354L129:LectorPantalla.kt#2sunbd")
            sourceInformationMarkerStart(composer, 938349534, "CC(remember):LectorPantalla.kt#9igjgp")
            // The click handler is rebuilt when vesA, tanca or the annotation changes. Otherwise
            // the stored instance is handed to TargetaCita again.
            val invalid = composer.changed(vesA) or composer.changed(tanca) or composer.changed(anotacio)
            var remembered = composer.rememberedValue()
            // Empty means nothing is stored yet, as on the first composition.
            if (invalid || remembered === Composer.Companion.Empty) {
                remembered = ClicAnotacio(anotacio, vesA, tanca)
                composer.updateRememberedValue(remembered)
            }
            val onClick = remembered as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            TargetaCita(
                anotacio,
                false,
                onClick,
                rememberComposableLambda(
                    1110423298,
                    true,
                    ContingutAnotacio(anotacio, editant),
                        composer, 54
                    ),
                composer, 0x00000C30, 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previous output of this group is kept.
            composer.skipToGroupEnd()
        }
    }
}
