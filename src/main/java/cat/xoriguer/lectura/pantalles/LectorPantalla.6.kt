package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.tema.TemaLectura
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

// Builds the scrollable column of PDF page images for the reader.
@Composable
private fun PdfLlibre(
    pdf: DocumentPdf,
    state: LazyListState,
    lectura: TemaLectura,
    onSeek: (Float) -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Render width in pixels, capped at 2400 to bound bitmap memory on wide screens. For
        // example, a 1080 px width stays 1080, while a 3000 px width renders at 2400.
        val maxPx = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtMost(2400)
        // The seek divisor is forced to at least 1, so a zero-width layout never divides by zero.
        LazyColumn(
            // The seek position is reported as a fraction of the available width
            modifier = Modifier.fillMaxSize().tocs(onSeek = { onSeek(it / constraints.maxWidth.coerceAtLeast(1)) }),
            state = state,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            items(pdf.pagines) { index ->
                val img by produceState<ImageBitmap?>(initialValue = null, key1 = index, key2 = maxPx) {
                    // Keyed on index and maxPx, so a width change starts a fresh render; until it
                    // finishes, the value stays null and the placeholder shows.
                    value = pdf.renderitza(index, maxPx)
                }
                // A local copy lets the null check smart-cast, which the delegated property
                // cannot.
                val bmp = img
                if (bmp != null) {
                    // The bitmap's own ratio sizes the item, e.g. 1200×1697 gives about 0.707.
                    Image(
                        bitmap = bmp,
                        contentDescription = "Pàgina ${index + 1}",
                        modifier = Modifier.fillMaxWidth()
                            .aspectRatio(bmp.width / bmp.height.toFloat()),
                        contentScale = ContentScale.FillWidth
                    )
                } else {
                    // placeholder while loading, keeping A4 aspect
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.707f)
                            .background(lectura.suau.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) { Text("${index + 1}", color = lectura.suau) }
                }
            }
        }
    }
}
