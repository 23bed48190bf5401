package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * [Navegacio] per a una llista contínua de blocs: un [LazyListState]. El percentatge es
 * calcula des de la fila visible i el seu desplaçament intern, de manera que puja de 0 % a mesura
 * que passes de bloc i no es queda encallat fins a saltar.
 */
class NavLlista(
    private val l: LazyListState,
    private val blocs: Int,
    private val pdf: Boolean,
) : Navegacio {

    override val blocActual: Int get() = l.firstVisibleItemIndex
    override val actual: Int get() = blocActual
    override val total: Int get() = blocs

    override val fraccio: Float
        get() {
            // With no blocks there is nothing to divide by.
            if (blocs <= 0) return 0f
            // Si ja no es pot baixar més, som al final, encara que l’última fila sobresurti.
            // El càlcul de sota és per al tram del mig, on es té en compte el desplaçament dins la fila.
            if (!l.canScrollForward) return 1f
            // Example: row 3 of 10, 150 px into a 300 px row, gives (3 + 0.5) / 10 = 0.35.
            val fila = l.layoutInfo.visibleItemsInfo.firstOrNull() ?: return 0f
            val dins = if (fila.size > 0) {
                (l.firstVisibleItemScrollOffset.toFloat() / fila.size).coerceIn(0f, 1f)
            } else 0f
            return ((l.firstVisibleItemIndex + dins) / blocs).coerceIn(0f, 1f)
        }

    override val etiqueta: String get() = if (pdf) "Pàgina ${blocActual + 1} de $blocs" else "${(fraccio * 100).toInt()} %"

    override suspend fun vesABloc(bloc: Int, caracter: Int) =
        l.scrollToItem(bloc.coerceIn(0, (blocs - 1).coerceAtLeast(0)))

    override suspend fun vesAFraccio(f: Float) {
        // Al final de tot baixem fins a baix de tot: anar només a l’última fila no hi arriba.
        if (f >= 0.999f) {
            // The list stops at its end, so the large value means as far down as possible.
            l.scrollToItem((blocs - 1).coerceAtLeast(0))
            l.scrollBy(1_000_000f)
            return
        }
        // Interpolem dins de la fila per arribar al punt exacte dins d’una entrada molt llarga.
        val objectiu = f * blocs
        val fila = objectiu.toInt().coerceIn(0, (blocs - 1).coerceAtLeast(0))
        l.scrollToItem(fila)
        // The size is read after the jump; a row that was not measured leaves us at its top.
        val midaFila = l.layoutInfo.visibleItemsInfo.firstOrNull { it.index == fila }?.size ?: 0
        if (midaFila <= 0) return
        l.scrollBy((objectiu - fila) * midaFila)
    }

    override suspend fun seguent() {
        // Moving 90 % of the viewport keeps a strip of the previous screen in view.
        l.animateScrollBy(l.layoutInfo.viewportSize.height * 0.9f)
    }

    override suspend fun anterior() {
        l.animateScrollBy(-l.layoutInfo.viewportSize.height * 0.9f)
    }

    override suspend fun segueix(bloc: Int) {
        val visibles = l.layoutInfo.visibleItemsInfo
        val jaVeu = visibles.any { it.index == bloc }
        // The last visible row may be cut off, so it still scrolls.
        if (jaVeu && visibles.lastOrNull()?.index != bloc) return // ja es veu i no és l’última: no cal moure
        l.animateScrollToItem(bloc)
    }

    override fun perDesar(): Pair<Int, Int> = l.firstVisibleItemIndex to l.firstVisibleItemScrollOffset
}
