package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

@Composable
fun FilaBreu(
    llibre: Llibre,
    percent: Float?,
    obre: (Llibre) -> Unit,
    premut: (Llibre) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .combinedClickable(
                onLongClick = { premut(llibre) },
                onClick = { obre(llibre) },
            )
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = llibre.format.etiqueta,
            modifier = Modifier.width(48.dp),
            color = Xoriguer.taronja,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        // Row measures weighted children last, so the title gets whatever width the label, author
        // and percent leave.
        Text(
            text = llibre.titol, modifier = Modifier.weight(1f),
            color = Xoriguer.txt, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // A null author is omitted, and the 160.dp cap keeps a long name from squeezing the title.
        llibre.autor?.let { autor ->
            Text(
                text = autor,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .widthIn(max = 160.dp),
                color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        percent?.let { valor ->
            Text(
                text = "${(valor * 100).toInt()} %",
                modifier = Modifier.padding(start = 8.dp),
                color = Xoriguer.mut, fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun BarraProgres(percent: Float?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 5.dp)
            .height(3.dp)
            .background(Xoriguer.ui2, RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Null, zero or negative progress draws only the track. Values above 1 are clamped to a
        // full bar.
        if (percent != null && percent > 0f) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(percent.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(Xoriguer.taronja, RoundedCornerShape(2.dp)),
            )
        }
    }
}

// Formats a byte count as a short size label (MB with one decimal, KB or B).
fun mida(b: Long): String = when {
    // Long division truncates to tenths before the decimal divide, so 1_234_567 gives 12, then 1.2
    // MB. It uses 1000-based units and does not round.
    b >= 1_000_000 -> "${b / 100_000 / 10.0} MB"
    // Truncates as well: 1_999 gives 1 KB.
    b >= 1_000 -> "${b / 1_000} KB"
    else -> "$b B"
}
