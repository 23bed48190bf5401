package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.dades.Anotacio

/** Element de la llista de cites, sense el títol del llibre (la llista agrupada per llibre). */
class ContingutDelItem2(
    private val items: List<Anotacio>,
    private val obre: Function1<Anotacio, Unit>,
    private val editant: MutableState<Anotacio?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the list throws here.
        val anotacio = items[index]
        // Es torna a crear l'acció només si canvia l'anotació
        val selecciona = remember(anotacio) { SeleccionarAnotacio2(anotacio, editant) }
        Fila(anotacio, false, obre, selecciona)
    }
}
