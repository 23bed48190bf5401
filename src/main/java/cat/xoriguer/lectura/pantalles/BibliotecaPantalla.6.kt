package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

/** Section heading: upper-case orange label with wide letter spacing. */
@Composable
internal fun Seccio(text: String) = Text(
    text.uppercase(), color = Xoriguer.taronja, fontSize = 12.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
    modifier = Modifier.padding(top = 4.dp),
)

/**
 * Shows a horizontal row of the given books.
 */
@Composable
private fun Continua(
    llibres: List<Llibre>, biblioteca: Biblioteca,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
) {
    Column {
        Seccio("Continua llegint")
        Spacer(Modifier.height(8.dp))
        // Lazy keys must be unique, so two books with the same path in the list would make the row
        // throw; the shared "c" prefix does not change that.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // keyed by the book's path
            items(llibres, key = { "c" + it.cami }) { llibre ->
                Column(Modifier.width(140.dp)) {
                    CasellaLlibre(llibre, biblioteca.ancadaDe(llibre.cami).fraccio, obre, premut)
                }
            }
        }
    }
}

@Composable
internal fun CasellaLlibre(
    llibre: Llibre, percent: Float?,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
) {
    // A tap calls obre and a long press calls premut, both with this book.
    Column(
        Modifier.combinedClickable(
            onClick = { obre(llibre) },
            onLongClick = { premut(llibre) },
        ),
    ) {
        // The cover fills the column width, which Continua fixes at 140dp per tile.
        Portada(llibre, Modifier.fillMaxWidth())
        BarraProgres(percent)
        Text(
            llibre.titol, color = Xoriguer.txt, fontSize = 13.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, lineHeight = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // With no author the line is left out, so the tile ends at the title.
        llibre.autor?.let {
            Text(
                it, color = Xoriguer.mut, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
