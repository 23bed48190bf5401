/*
 * Provides two composables shared by the screens: a fixed header bar and a book cover. The header
 * has an icon, a two-line wordmark and an optional slot for caller-supplied actions. The cover
 * shows the book's own cover bytes when they decode to an image. Otherwise it draws a gradient
 * placeholder with the title and author, and the gradient is picked from the title so a given
 * title always gets the same colours. A format badge is then laid over either variant, and the two
 * composables share nothing but the theme colours.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.icona
import cat.xoriguer.lectura.res.montserrat_extrabold
import cat.xoriguer.lectura.tema.Xoriguer
import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.decodeToImageBitmap
import org.jetbrains.compose.resources.painterResource

// Elements compartits per les pantalles: la capçalera fixa i la portada de fitxer.
private val paletes =
    listOf(
        Color(0xFF5B2A12) to Color(0xFF2A130A),
        Color(0xFF1F3A3A) to Color(0xFF0E1C1C),
        Color(0xFF3A2A4A) to Color(0xFF1A1324),
        Color(0xFF4A3A1A) to Color(0xFF231B0C),
        Color(0xFF233049) to Color(0xFF101724),
        Color(0xFF4A1E26) to Color(0xFF220D11),
    )

/**
 * Capçalera fixa amb la marca de la casa. [accions] s'afegeix a l'extrem
 * dret de la fila de la marca.
 */
@Composable
fun Capcalera(accions: @Composable RowScope.() -> Unit = {}) {
    // The background sits on this outer Column, so the header colour also fills the status-bar
    // area that the inner Row pads itself away from.
    Column(
        modifier = Modifier.background(Xoriguer.capcalera),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // windowInsetsPadding pushes the icon and text below the status bar, and the extra 12/6 dp
        // padding is added on top of that inset.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(Res.drawable.icona),
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the wordmark all width left after the icon and spacer, which pushes
            // whatever accions emits to the right end of the row.
            Column(Modifier.weight(1f)) {
                // With softWrap off, one line and Clip, the wordmark never wraps; on a very narrow
                // row it is cut off instead, and lineHeight equal to fontSize keeps the two lines
                // tight.
                Text(
                    text = "LECTURA",
                    color = Xoriguer.crema,
                    fontSize = 20.sp,
                    fontStyle = FontStyle.Italic,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily =
                        FontFamily(
                            Font(Res.font.montserrat_extrabold, FontWeight.ExtraBold),
                        ),
                    lineHeight = 20.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
                Text(
                    text = "X O R I G U E R",
                    color = Xoriguer.taronja,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Runs in the Row's RowScope, so callers can use weight or align on their actions; the
            // default empty lambda leaves the row with just the brand.
            accions()
        }
        // Filet taronja sota la marca.
        Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(Xoriguer.taronja))
    }
}

/**
 * Portada d'un llibre: la imatge real si existeix, o una portada de substitució
 * amb un degradat, el títol i l'autor. El color del placeholder es fixa a partir del
 * títol, així el mateix llibre sempre en lluu igual.
 */
@Composable
fun Portada(
    llibre: Llibre,
    modifier: Modifier = Modifier,
) {
    // Decoding happens only when the path or cover bytes key changes, not on every recomposition;
    // a null cover or any exception thrown while decoding yields null and so the placeholder.
    val imatge =
        remember(llibre.cami, llibre.portada) {
            // Sense portada, o si no es pot descodificar, es pinta el placeholder.
            llibre.portada?.let { bytes ->
                runCatching { bytes.decodeToImageBitmap() }.getOrNull()
            }
        }

    // aspectRatio 0.68 sets height from width, e.g. 100 dp wide gives about 147 dp tall; clip
    // comes before background and content, so the image, placeholder and badge all get the rounded
    // corners.
    Box(
        modifier =
            modifier
                .aspectRatio(0.68f)
                .clip(RoundedCornerShape(6.dp))
                .background(Xoriguer.ui),
    ) {
        if (imatge != null) {
            // Crop scales the image to cover the whole box and trims whichever side overflows, so
            // every cover fills the same frame.
            Image(
                bitmap = imatge,
                contentDescription = llibre.titol,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // hashCode can be negative and Kotlin's % keeps the sign, so the mask clears the sign
            // bit first; a hash of -7 becomes 2147483641, and 2147483641 % 6 = 1, picking the
            // second palette instead of an invalid index of -1.
            val palet = paletes[(llibre.titol.hashCode() and 0x7FFFFFFF) % paletes.size]
            // SpaceBetween spreads the three children so the rule sits at the top, the title in
            // the middle and the author at the bottom.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(Brush.verticalGradient(listOf(palet.first, palet.second)))
                        .padding(10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // A thin orange rule at 70% alpha marks the top edge of the placeholder.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Xoriguer.taronja.copy(alpha = 0.7f)),
                )
                // Long titles are cut to five lines with an ellipsis so they cannot push the
                // author out of the box.
                Text(
                    text = llibre.titol,
                    modifier = Modifier.fillMaxWidth(),
                    color = Xoriguer.crema,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 5,
                )
                // A null author becomes an empty string, so the Column still has three children
                // and the title keeps its middle position.
                Text(
                    text = llibre.autor ?: "",
                    modifier = Modifier.fillMaxWidth(),
                    color = Xoriguer.mut,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                )
            }
        }

        // Distintiu de format.
        Text(
            text = llibre.format.etiqueta,
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .background(Xoriguer.taronja, RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 1.dp),
            color = Xoriguer.fons,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
