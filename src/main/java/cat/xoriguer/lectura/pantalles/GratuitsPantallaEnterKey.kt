package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.PaginaCataleg
import kotlinx.coroutines.CoroutineScope

/**
 * Gestor de la tecla Retorn: buida la pila i torna a carregar amb la cerca actual.
 */
class GratuitsPantallaEnterKey(
    private val pila: MutableState<List<String>>,
    private val cerca: MutableState<String>,
    private val scope: CoroutineScope,
    private val carregant: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val font: MutableState<FontLlibres?>,
    private val pagina: MutableState<PaginaCataleg?>,
) : (KeyEvent) -> Boolean {
    /**
     * Only pressing Enter counts as handled (its release would load again); every other key event
     * returns false and is left for other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean =
        if (event.key == Key.Enter && event.type == KeyEventType.KeyDown) {
            // Empties the navigation stack before loading, so the search result is not stacked on
            // top of links followed earlier.
            pila.value = emptyList()
            carrega(scope, carregant, error, font, pagina, cerca.value)
            true
        } else false
}
