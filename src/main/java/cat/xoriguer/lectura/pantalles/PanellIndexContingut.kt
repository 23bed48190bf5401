/*
 * Builds each lazy-list item by looking up annotation i, keeping a remembered click handler, and
 * drawing a TargetaCita whose trailing slot holds an edit icon tied to the shared editant state.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cat.xoriguer.lectura.dades.Anotacio

/** La targeta d'una cita al panell d'índex: en tocar-la s'hi salta; el llapis l'edita. */
class PanellIndexContingut(
    private val items: List<Anotacio>,
    private val vesA: (Int) -> Unit,
    private val tanca: () -> Unit,
    private val editant: MutableState<Anotacio?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val anotacio = items[i]
        // Keyed on the callbacks and the annotation, so the handler is rebuilt only when one of
        // them changes, not on every recomposition.
        val onClick = remember(vesA, tanca, anotacio) { PanellIndexAnotacioClick(anotacio, vesA, tanca) }
        TargetaCita(anotacio, false, onClick) { PanellIndexEditIcon(anotacio, editant)(this) }
    }
}
