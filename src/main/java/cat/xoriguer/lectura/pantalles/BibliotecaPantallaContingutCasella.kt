/*
 * Draws one book cell of a lazy list from its index: it fetches the book, then shows CasellaLlibre
 * inside a 100 dp box along with that book's reading percent.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.dp

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre

class BibliotecaPantallaContingutCasella(
    private val items: List<Llibre>,
    private val bib: Biblioteca,
    private val obre: (Llibre) -> Unit,
    private val premut: (Llibre) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val l = items[index]
        // Casella d'amplada fixa (100 dp) per a cada llibre
        Box(modifier = Modifier.width(100.dp)) {
            // The percent is looked up in bib.progres by the book's cami, so a book with no entry
            // passes null.
            CasellaLlibre(
                l,
                bib.progres[l.cami]?.percent,
                obre,
                premut
            )
        }
    }
}
