package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.snapshots.SnapshotStateMap
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.EntradaCataleg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Baixa un llibre gratuït i l'afegeix a la biblioteca, actualitzant l'estat de la
 * baixada.
 *
 * @property entrada entrada del catàleg.
 * @property baixades estats de baixada indexats per URL.
 * @property scope àmbit de coroutines.
 * @property bib biblioteca on afegir el llibre.
 */
class GratuitsPantallaBaixar(
    private val entrada: EntradaCataleg,
    private val baixades: SnapshotStateMap<String, EstatBaixada>,
    private val scope: CoroutineScope,
    private val bib: Biblioteca,
) : () -> Unit {
    override fun invoke() {
        // Entries without a download URL do nothing; the URL is also the key of their state in
        // baixades.
        val url = entrada.baixada ?: return
        // Set before launching, so the downloading state is visible before the coroutine runs.
        baixades[url] = EstatBaixada.Baixant
        scope.launch {
            // A null from afegeix is turned into an exception so it lands in onFailure like a
            // failed download.
            runCatching { bib.afegeix(Cataleg.baixa(entrada)) ?: error("No s'ha pogut afegir a la biblioteca") }
                .onSuccess { baixades[url] = EstatBaixada.Fet(it) }
                .onFailure { baixades[url] = EstatBaixada.Error(it.message ?: "Error en baixar") }
        }
    }
}
