package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.tema.TemaLectura
import kotlin.ranges.coerceAtLeast

/** Detecta tocs i pulsacions llargues: `toca` rep la coordenada x del toc i
 *  `mantePremut`, si n'hi ha, s'invoca en mantenir premut. */
private fun Modifier.tocs(
    toca: (Float) -> Unit,
    mantePremut: (() -> Unit)? = null,
): Modifier = pointerInput(toca, mantePremut) {
    // With no mantePremut, onLongPress stays null, so no long-press handler is installed.
    detectTapGestures(
        onLongPress = mantePremut?.let { fe -> { _: Offset -> fe() } },
        onTap = { offset -> toca(offset.x) },
    )
}

/** Mostra el contingut de text en una llista vertical; `toca` rep la posició
 *  horitzontal del toc com a fracció de l'amplada disponible. */
@Composable
private fun TextLlibre(
    c: Contingut,
    llista: LazyListState,
    a: Ajustos,
    cites: Map<Int, List<Anotacio>>,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    toca: (Float) -> Unit,
) {
    val familia = remember(a.font) { familiaDe(a.font) }
    // The width cap includes both margins because widthIn comes before padding: mida 16 and marge
    // 12 give 16*44 + 24 = 728dp.
    val amplada = (a.mida * 44).dp + (a.marge * 2).dp
    // Posició horitzontal de la pantalla dins l'arrel.
    var origenX by remember { mutableStateOf(0f) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { origenX = it.positionInRoot().x },
    ) {
        // Forced to at least 1 so dividing a tap position before the width is measured never
        // divides by zero.
        val framePx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .tocs(toca = { x -> toca(x / framePx) }),
            state = llista,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            itemsIndexed(c.blocs) { index, bloc ->
                var disposicio by remember { mutableStateOf<TextLayoutResult?>(null) }
                // Block's left edge in root coordinates, used to translate its own tap positions
                // into the frame's.
                var iniciX by remember { mutableStateOf(0f) }
                val text = buildAnnotatedString {
                    append(bloc.text)
                    // Highlights are looked up by block index; a block with no entry gets none.
                    // Each range runs from inici to fi, with fi exclusive.
                    cites[index].orEmpty().forEach { cita ->
                        addStyle(SpanStyle(background = Color(0x40FFEB3B)), cita.inici, cita.fi)
                    }
                }
                // This block's own tap detector gets the tap before the LazyColumn does, so its
                // local x is shifted by iniciX - origenX to match the frame. The long press fires
                // only once the text has a layout. The block being read is shown in bold.
                BasicText(
                    text = text,
                    style = TextStyle(
                        fontFamily = familia,
                        fontSize = a.mida.sp,
                        fontWeight = if (llegint == index) FontWeight.Bold else null,
                    ),
                    onTextLayout = { disposicio = it },
                    modifier = Modifier
                        .widthIn(max = amplada)
                        .padding(horizontal = a.marge.dp)
                        .onGloballyPositioned { iniciX = it.positionInRoot().x }
                        .tocs(
                            toca = { x -> toca((x + iniciX - origenX) / framePx) },
                            mantePremut = { if (disposicio != null) mantePremut(index) },
                        ),
                )
            }
        }
    }
}

/** Mostra les pàgines del document PDF en una llista vertical; `toca` rep la
 *  posició horitzontal del toc com a fracció de l'amplada disponible. */
@Composable
private fun PdfLlibre(
    doc: DocumentPdf,
    llista: LazyListState,
    tema: TemaLectura,
    toca: (Float) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Kept at least 1 so the tap fraction below never divides by zero.
        val framePx = constraints.maxWidth.coerceAtLeast(1)
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .tocs(toca = { x -> toca(x / framePx.toFloat()) }),
            state = llista,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pàgines verticals (amplada completa); key estable = índex.
            items(count = doc.nombrePagines, key = { index -> index }) {
                val offsetDegropep = Modifier.windowInsetsPadding(WindowInsets.displayCutout)
                // A 1080px frame gives 1080 - 96 = 984. Values at or below 96 fall back to 1, so
                // the page width stays positive.
                val amplada = (framePx - 2 * 48).coerceAtLeast(1)
                PaginaPdf(
                    pagina = it,
                    amplada = amplada,
                    document = doc,
                    fons = tema.fons,
                    maxima = 8f,
                    modifierTransicio = Modifier.then(offsetDegropep),
                )
            }
        }
    }
}
