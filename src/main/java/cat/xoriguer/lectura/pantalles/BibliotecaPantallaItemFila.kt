/*
 * Draws one book row of a lazy list from its index, choosing the short or the full row layout from
 * the current preferences.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres

class BibliotecaPantallaItemFila(
    private val items: List<Llibre>,
    private val progres: Map<String, Progres>,
    private val obre: (Llibre) -> Unit,
    private val premut: (Llibre) -> Unit,
    private val prefs: MutableState<PrefsBiblio>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val l = items[index]
        // Reading prefs.value during composition means a change of vista recomposes the rows;
        // every vista other than BREU gets the full row.
        if (prefs.value.vista == Vista.BREU) {
            FilaBreu(l, progres[l.cami]?.percent, obre, premut)
        } else {
            FilaLlibre(l, progres[l.cami]?.percent, obre, premut)
        }
    }
}
