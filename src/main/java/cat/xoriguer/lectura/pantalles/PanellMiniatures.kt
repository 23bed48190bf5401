/*
 * Shows a PDF's pages as a tappable thumbnail grid inside a modal bottom sheet. A lazy adaptive
 * grid creates one cell per page index. Each cell loads its bitmap in the background through
 * produceState and PaginaMiniatura. Until the bitmap arrives, the cell shows only its placeholder
 * box. The cell at selectedIndex gets an orange border and number. A tap reports the zero-based
 * index to onPageSelected and then closes the sheet through onDismiss.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.tema.Xoriguer

// The bottom sheet of page thumbnails, which lists the pages of a PDF in a grid
// and reports the page the user taps.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PanellMiniatures(
    pdf: DocumentPdf,
    selectedIndex: Int,
    onPageSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height and has no
    // half-open state; swiping it away or tapping outside calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Xoriguer.ui,
    ) {
        Text(
            "Pàgines",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = Xoriguer.taronja,
            fontWeight = FontWeight.Bold,
        )
        // La quadrícula comença tres pàgines abans de la pàgina actual.
        val gridState = rememberLazyGridState(
            initialFirstVisibleItemIndex = (selectedIndex - 3).coerceAtLeast(0)
        )
        // Adaptive(96.dp) fits as many columns of at least 96dp as the width allows: on a 360dp
        // screen, 336dp remains after padding, and (336 + 10) / (96 + 10) gives 3 columns; the
        // 640dp height cap makes longer documents scroll inside the sheet.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 640.dp),
            state = gridState,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // onPageSelected runs before onDismiss, so the caller learns the chosen page before it
            // is told to close the sheet.
            items(pdf.pagines) { index ->
                Column(
                    modifier = Modifier.clickable { onPageSelected(index); onDismiss() },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The state starts at null and is keyed on index, so if a reused slot gets a
                    // new index, the loader restarts and the old image is cleared; a cell scrolled
                    // out of composition cancels its loading.
                    val imageState by produceState<ImageBitmap?>(null, index) {
                        // The value returned by PaginaMiniatura(pdf, index) is called with the
                        // producer scope, which is what lets it assign the finished bitmap to the
                        // state.
                        PaginaMiniatura(pdf, index)(this)
                    }
                    // El fons fa de marcador amb la proporció A4 mentre la miniatura es carrega.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.707f)
                            .background(Xoriguer.ui2, RoundedCornerShape(4.dp))
                            .border(
                                width = if (index == selectedIndex) 2.dp else 0.dp,
                                color = if (index == selectedIndex) Xoriguer.taronja
                                else Xoriguer.ui2,
                                shape = RoundedCornerShape(4.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While imageState is null, nothing is drawn here and only the placeholder
                        // background shows.
                        imageState?.let {
                            // Fit keeps the page's own proportions, so a page that is not
                            // A4-shaped is letterboxed inside the 0.707 box with the background
                            // visible around it.
                            Image(
                                bitmap = it,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        }
                    }
                    // Labels are one-based, so index 0 is shown as "1".
                    Text(
                        "${index + 1}",
                        color = if (index == selectedIndex) Xoriguer.taronja
                        else Xoriguer.mut,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
