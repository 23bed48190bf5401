/*
 * Saves reading progress for one book on each emitted position pair, along with the navigation's
 * fraction, which is read at the moment of emission.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import kotlinx.coroutines.flow.FlowCollector

internal class DesaProgresCollector(val bib: Biblioteca, val llibre: Llibre, val n: Navegacio) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(posicio: Pair<Int, Int>) {
        bib.desaProgres(llibre, posicio.first, posicio.second, n.fraccio)
    }
}
