package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp

import cat.xoriguer.lectura.formats.Guionat

/**
 * Gestos sobre el text d'una pàgina: el premut llarg informa del bloc
 * i de la posició al text original; el toc, de la posició horitzontal
 * relativa a l'amplada total.
 */
internal class TextPaginatGestureHandler(
    private val mantePremut: (Int?, Int?) -> Unit,
    private val tros: Tros,
    private val layout: MutableState<TextLayoutResult?>,
    private val guionat: Guionat?,
    private val hIni: Int,
    private val toca: (Float) -> Unit,
    private val xFull: Float,
    private val ampleFull: Float,
    private val ampleTot: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // On a long press, idx stays null until a layout exists. With hyphenation, hIni + idx maps
        // back through guionat; otherwise it is offset by tros.ini. On a tap, the page is centred
        // in ampleFull dp, so half the spare width is added. For example, with xFull 0, ampleFull
        // 400 dp = 800 px, width 700 and x 50, net is 100, and with ampleTot 1600 that gives
        // 0.0625.
        detectTapGestures(
            // Posició premuda, traduïda al text original si està guionat.
            onLongPress = { xy ->
                val lay = layout.value
                val idx = lay?.getOffsetForPosition(xy)
                val bloc = tros.bloc
                val posicio = if (idx == null) null else
                    if (guionat != null) guionat.original(hIni + idx) else tros.ini + idx
                mantePremut(bloc, posicio)
            },
            // Toc relatiu a l'amplada total, tenint en compte on és
            // aquest full i el marge que queda centrat.
            onTap = { xy ->
                val net = xFull + (ampleFull.dp.toPx() - size.width) / 2f + xy.x
                toca(net / ampleTot)
            }
        )
    }
}
