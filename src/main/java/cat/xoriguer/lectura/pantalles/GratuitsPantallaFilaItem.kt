package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.PaginaCataleg
import kotlinx.coroutines.CoroutineScope

/**
 * Item del llistat de gratuïts que dibuixa una [FilaCataleg] amb els gestors.
 *
 * @property items entrades del catàleg.
 * @property scope àmbit de coroutines.
 * @property bib biblioteca on afegir.
 * @property obre obre el llibre baixat.
 * @property baixades estats de baixada indexats per URL.
 * @property pila pila de navegació.
 * @property carregant indicador de càrrega.
 * @property error missatge d'error.
 * @property font font de dades.
 * @property pagina pàgina de resultats.
 */
class GratuitsPantallaFilaItem(
    private val items: List<EntradaCataleg>,
    private val scope: CoroutineScope,
    private val bib: Biblioteca,
    private val obre: (Llibre) -> Unit,
    private val baixades: SnapshotStateMap<String, EstatBaixada>,
    private val pila: MutableState<List<String>>,
    private val carregant: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val font: MutableState<FontLlibres?>,
    private val pagina: MutableState<PaginaCataleg?>,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must be a valid position in items, or this throws.
        val entrada = items[index]
        FilaCataleg(
            entrada = entrada,
            baixada = entrada.baixada?.let { baixades[it] },
            baixar = remember(entrada, scope, bib) { GratuitsPantallaBaixar(entrada, baixades, scope, bib) },
            obre = obre,
            navega = remember(entrada, scope) {
                GratuitsPantallaNavega(entrada, pila, scope, carregant, error, font, pagina)
            },
        )
    }
}
