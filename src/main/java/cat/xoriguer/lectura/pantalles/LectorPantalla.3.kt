package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

// Animated top bar of the reader: back button, title and author, the optional
// text, voice, bookmark, menu, notes and settings buttons, and an orange divider.
@Composable
private fun AnimatedVisibilityScope.CapcaleraLector(
    onTornar: () -> Unit,
    text: Estat.Text?,
    veu: LectorVeu?,
    pagina: Int,
    nombre: Int,
    anotacio: Anotacio?,
    biblioteca: Biblioteca,
    llibre: Llibre,
    navegacio: Navegacio,
    teMenu: Boolean,
    estatText: MutableState<Boolean>,
    estatVeu: MutableState<Boolean>,
    estatMenu: MutableState<Boolean>,
    estatNota: MutableState<Boolean>,
    estatAltre: MutableState<Boolean>,
    voiceClick: (LectorVeu, Int, MutableState<Boolean>) -> Unit,
    bookmarkClick: (Anotacio?, Biblioteca, Int, Estat.Text?, Llibre, Navegacio) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Xoriguer.capcalera.copy(alpha = 0.94f))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onTornar) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Enrere", tint = Xoriguer.crema)
            }
            // Taking all remaining width pushes the optional buttons to the end. The one-line
            // ellipsis keeps a long title from squeezing them out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = llibre.titol,
                    color = Xoriguer.crema,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A null author drops the second line entirely, so the title sits alone.
                llibre.autor?.let {
                    Text(text = it, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1)
                }
            }
            // The text options button appears only when text state exists.
            if (text != null) {
                IconButton(onClick = { estatText.value = true }) {
                    Icon(Icons.Default.TextFields, contentDescription = "Text", tint = Xoriguer.crema)
                }
            }
            // The voice button needs both a voice reader and platform support; without either it
            // is hidden rather than disabled. Its orange tint shows that the reader is active.
            if (veu != null && Plataforma.veu.disponible) {
                IconButton(onClick = { voiceClick(veu, pagina, estatVeu) }) {
                    Icon(
                        Icons.Default.Headphones,
                        contentDescription = "Llegeix en veu alta",
                        tint = if (veu.actiu) Xoriguer.taronja else Xoriguer.crema
                    )
                }
            }
            // Bookmark, notes and settings appear only when nombre is positive, so a book with
            // zero pages shows none of them.
            if (nombre > 0) {
                // The current annotation is passed as it stands, which may be null. The filled
                // orange icon appears only when an annotation exists for this page.
                IconButton(onClick = { bookmarkClick(anotacio, biblioteca, pagina, text, llibre, navegacio) }) {
                    Icon(
                        if (anotacio != null) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                        contentDescription = "Marcador",
                        tint = if (anotacio != null) Xoriguer.taronja else Xoriguer.crema
                    )
                }
            }
            if (teMenu) {
                IconButton(onClick = { estatMenu.value = true }) {
                    Icon(Icons.Default.Menu, contentDescription = "Menú", tint = Xoriguer.crema)
                }
            }
            if (nombre > 0) {
                IconButton(onClick = { estatNota.value = true }) {
                    Icon(Icons.AutoMirrored.Filled.Notes, contentDescription = "Anotacions", tint = Xoriguer.crema)
                }
            }
            if (nombre > 0) {
                IconButton(onClick = { estatAltre.value = true }) {
                    Icon(Icons.Default.Settings, contentDescription = "Configuració", tint = Xoriguer.crema)
                }
            }
        }
        // A 2 dp orange rule separates the bar from the page.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(Xoriguer.taronja)
        )
    }
}
