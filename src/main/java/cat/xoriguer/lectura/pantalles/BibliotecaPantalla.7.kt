package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

/** Fila de la biblioteca: portada, títol, línia secundària, barra de progrés i botó d'acció. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FilaLlibre(
    llibre: Llibre,
    f: Float?,
    onObrir: (Llibre) -> Unit,
    onFerBiblioteca: (Llibre) -> Unit,
) {
    // Clip comes before background so the fill takes the rounded corners, and padding comes after
    // combinedClickable so the whole row, padding included, reacts to taps. The remembered lambdas
    // keep the same handler instance until the book or callback changes.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Xoriguer.ui)
            .combinedClickable(
                onClick = remember(llibre, onObrir) { { onObrir(llibre) } },
                onLongClick = remember(llibre, onFerBiblioteca) { { onFerBiblioteca(llibre) } },
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Portada(llibre, modifier = Modifier.width(54.dp))
        Spacer(Modifier.width(12.dp))
        // Weight gives the text column only the width left over, so the trailing button keeps its
        // space.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                llibre.titol,
                color = Xoriguer.txt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Author and series are joined with " · "; when both are null the file name is shown
            // instead.
            val linia = buildList {
                llibre.autor?.let { add(it) }
                llibre.serie?.let { add(it) }
            }.joinToString(" · ").ifEmpty { llibre.nomFitxer }
            Text(
                linia,
                color = Xoriguer.mut,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val formatLinia = buildString {
                append(llibre.format.etiqueta)
                append(" · ")
                append(mida(llibre.mida))
                // toInt() truncates, so 0.999 shows as "99 %"; with f null the percentage is left
                // out.
                if (f != null) append(" · ${(f * 100).toInt()} %")
            }
            Text(formatLinia, color = Xoriguer.mut, fontSize = 11.sp)
            BarraProgres(f)
        }
        // Same action as a long press on the row.
        IconButton(onClick = remember(llibre, onFerBiblioteca) { { onFerBiblioteca(llibre) } }) {
        }
    }
}
