/*
 * Draws one block of a book's text as an item of a lazy list, styled by the block's type as a
 * title, subtitle or paragraph. The block's annotations are painted behind their characters once
 * the text has been laid out, and the block at index llegint gets a tinted background. A tap
 * reports its horizontal position as a fraction of ampleTotal, measured from the root offset
 * xArrel. A long press reports the block's index.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.tema.Xoriguer

object LectorPantallaTextLlibreItem {

    /**
     * Declared as invoke, so the object is called like a composable function; cites is keyed by
     * block index, the same index used for items.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        items: List<Bloc>,
        cites: Map<Int, List<Anotacio>>,
        ajustos: Ajustos,
        maxAmple: Float,
        llegint: Int?,
        toca: (Float) -> Unit,
        ampleTotal: Float,
        mantePremut: (Int) -> Unit,
        xArrel: MutableState<Float>,
        familia: FontFamily
    ) {
        val bloc = items[index]
        // A block with no entry in cites gets an empty list, so nothing is highlighted.
        val citesBloc = cites[index].orEmpty()
        val text = ambCites(bloc.text, citesBloc)
        // Starts as null and is filled by each Text's onTextLayout; the change of state makes the
        // block redraw with its highlights.
        var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
        // Ressalta les cites darrere del text un cop se'n coneix la disposició
        val fons = Modifier.drawBehind {
            // The first draw, before any layout, skips the highlights.
            val disposicio = layoutResult ?: return@drawBehind
            citesBloc.forEach { cita ->
                drawPath(
                    path = disposicio.getPathForRange(cita.inici, cita.fi),
                    color = ajustos.tema.text.copy(alpha = 0.12f)
                )
            }
        }
        // Posició horitzontal del bloc respecte de l'arrel
        var xBloc by remember { mutableStateOf(0f) }
        // The block fills the available width up to maxAmple dp.
        val mAmple = Modifier
            .widthIn(max = maxAmple.dp)
            .fillMaxWidth()
        // Only the block being read is tinted; a null llegint tints none.
        val mLlegint = if (llegint == index) {
            Modifier.background(
                color = Xoriguer.taronja.copy(alpha = 0.13f),
                shape = RoundedCornerShape(6.dp)
            )
        } else {
            Modifier
        }
        Box(
            modifier = mAmple
                .then(mLlegint)
                .onGloballyPositioned { coordenades ->
                    xBloc = coordenades.positionInRoot().x - xArrel.value
                }
                .tocs(
                    { posicio -> toca((xBloc + posicio) / ampleTotal) },
                    { mantePremut(index) }
                )
                .padding(horizontal = ajustos.marge.dp),
            contentAlignment = Alignment.TopStart
        ) {
            when (bloc.tipus) {
                TipusBloc.TITOL -> {
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 32.dp, bottom = 16.dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = (ajustos.mida * 1.35f).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = familia,
                        textAlign = TextAlign.Center,
                        lineHeight = 1.25.em,
                        onTextLayout = { layoutResult = it }
                    )
                }

                TipusBloc.SUBTITOL -> {
                    Text(
                        text = text,
                        modifier = Modifier
                            .padding(top = 18.dp, bottom = 8.dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = (ajustos.mida * 1.12f).sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = familia,
                        lineHeight = 1.3.em,
                        onTextLayout = { layoutResult = it }
                    )
                }

                TipusBloc.PARAGRAF -> {
                    Text(
                        text = text,
                        modifier = Modifier
                            .padding(bottom = (ajustos.mida * 0.55f).dp)
                            .then(fons),
                        color = ajustos.tema.text,
                        fontSize = ajustos.mida.sp,
                        fontFamily = familia,
                        textAlign = if (ajustos.justificat) {
                            TextAlign.Justify
                        } else {
                            TextAlign.Start
                        },
                        lineHeight = ajustos.interlineat.em,
                        onTextLayout = { layoutResult = it }
                    )
                }
            }
        }
    }

}
