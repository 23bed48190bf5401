package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.PaginaCataleg
import kotlinx.coroutines.CoroutineScope

/**
 * Segueix l'enllaç de navegació de l'entrada i en carrega el contingut.
 *
 * @property entrada entrada del catàleg.
 * @property pila pila de navegació.
 * @property scope àmbit de coroutines.
 * @property carregant indicador de càrrega.
 * @property error missatge d'error en obtenir la pàgina.
 * @property font font de dades.
 * @property pagina pàgina de resultats.
 */
class GratuitsPantallaNavega(
    private val entrada: EntradaCataleg,
    private val pila: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val carregant: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val font: MutableState<FontLlibres?>,
    private val pagina: MutableState<PaginaCataleg?>,
) : () -> Unit {
    override fun invoke() {
        // Entries without a navigation link are ignored.
        entrada.navega?.let {
            // The link is pushed before loading, so the stack already ends with the page being
            // requested.
            pila.value = pila.value + it
            // The search text is passed empty because this load follows a link, not a query.
            carrega(scope, carregant, error, font, pagina, "", navegar = it)
        }
    }
}
