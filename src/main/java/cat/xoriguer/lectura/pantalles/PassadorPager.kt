/*
 * Adapts a Compose PagerState to Passador: the current page is read from the pager, and jumps
 * scroll it, animated only when requested and the effect is not CAP.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.pager.PagerState

class PassadorPager(
    private val pager: PagerState,
    private val efecte: Efecte
) : Passador {
    override val actual: Int get() = pager.currentPage
    override suspend fun ves(p: Int, anima: Boolean) {
        // Amb l'efecte CAP es mou sense animació.
        if (anima && efecte != Efecte.CAP) pager.animateScrollToPage(p)
        else pager.scrollToPage(p)
    }
}
