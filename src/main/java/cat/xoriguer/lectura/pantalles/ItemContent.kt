/*
 * Draws one cell of a lazy grid from the book list by index. In mini mode it shows only the cover
 * inside a box: a tap passes the book to obre, and a long press passes it to premut. Otherwise it
 * shows the full book tile, with the reading percentage taken from progressos for that book. The
 * callbacks passed in are shared by both modes.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres

/**
 * Contingut de cada cel·la de la graella: en mode mini, només la portada clicable;
 * altrament, la casella completa amb el progrés de lectura.
 */
internal class ItemContent (
    private val items: List<Llibre>,
    private val mini: Boolean,
    private val obre: (Llibre) -> Unit,
    private val progressos: Map<String, Progres>,
    private val premut: (Llibre) -> Unit,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index is read straight from items, so an index outside the list throws here before
        // anything is drawn.
        val l: Llibre = items[(index)]
        if (mini) {
            // Each action is rebuilt when its callback or l changes.
            val premutAccio: () -> Unit = remember(premut, l) {
                PremutLlibre(premut, l)
            }
            val obreAccio: () -> Unit = remember(obre, l) {
                ObreLlibre(obre, l)
            }
            Box(
                Modifier.combinedClickable(
                    onLongClick = premutAccio,
                    onClick = obreAccio
                )
            ) {
                Portada(
                    l,
                    Modifier.fillMaxWidth()
                )
            }
        } else {
            // Progress is keyed by the book's cami; a book with no entry gives the tile a null
            // percent.
            val progrés: Progres? = progressos[l.cami]
            // Here the raw callbacks go to the tile as they are, unlike the mini branch, which
            // wraps them in remembered per-book actions.
            CasellaLlibre(
                l,
                progrés?.percent,
                obre,
                premut
            )
        }
    }
}
