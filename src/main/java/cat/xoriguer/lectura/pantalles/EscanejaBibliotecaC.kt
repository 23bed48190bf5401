/*
 * Suspending action bound to one library: each call awaits that library's escaneja, and the scope
 * argument is not used.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope

internal class EscanejaBibliotecaC(
    private val bib: Biblioteca
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        bib.escaneja()
    }
}
