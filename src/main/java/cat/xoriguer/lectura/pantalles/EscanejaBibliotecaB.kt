/*
 * Wraps a library rescan as a suspending function of a coroutine scope: invoking it calls escaneja
 * on the held library and does not use the scope.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope

internal class EscanejaBibliotecaB(
    private val bib: Biblioteca
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bib.escaneja()
    }
}
