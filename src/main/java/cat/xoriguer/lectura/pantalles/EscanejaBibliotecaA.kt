package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope

/** Corrutina que torna a escanejar la biblioteca. */
internal class EscanejaBibliotecaA(
    private val bib: Biblioteca
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs the scan inside whichever coroutine invokes this object.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        bib.escaneja()
    }
}
