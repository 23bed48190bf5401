package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Closes the menu and toggles voice playback, starting at the given page.
private fun commutaVeu(veu: LectorVeu, index: Int, menu: MutableState<Boolean>) {
    menu.value = false
    if (veu.actiu) veu.pausa() else veu.comenca(index)
}

// Removes the existing bookmark, or adds one labelled with the start of the page's text.
private fun Biblioteca.commutaMarcador(
    anotacio: Anotacio?, index: Int, text: Estat.Text?, llibre: Llibre, navegacio: Navegacio?
) {
    // Bookmark labels over 90 characters are cut to 90, trailing spaces trimmed, plus "…". With no
    // text block for the page, the label is the 1-based "Pàgina n".
    if (anotacio != null) anotacions.esborra(anotacio)
    else anotacions.nova(llibre, TipusAnotacio.MARCADOR, index, 0, 0,
        text?.c?.blocs?.getOrNull(index)?.text
            ?.let { if (it.length > 90) it.take(90).trimEnd() + "…" else it } ?: "Pàgina ${index + 1}",
        progres = navegacio?.fraccio ?: 0f)
}

private fun Navegacio.ves(scope: CoroutineScope, pagina: Int) { scope.launch { navega(pagina) } }

private fun Navegacio.vesCanviCapitol(scope: CoroutineScope, pagina: Int) { scope.launch { navegaCanviCapitol(pagina) } }

private fun Biblioteca.desaCita(
    llibre: Llibre, total: Int, pagina: Int, inici: Int, scroll: Int, fi: Int,
    t: String, color: ColorCita, nota: String
) {
    // Progress is the page over the last page index, with the divisor at least 1 so a one-page
    // book never divides by zero. Page 9 of 10 gives 9 / 9 = 1.0.
    anotacions.nova(llibre, TipusAnotacio.CITA, pagina, inici, fi, t, color, nota,
        pagina.toFloat() / (total - 1).coerceAtLeast(1), scroll)
}

private fun comencaVeu(veu: LectorVeu, index: Int?) {
    veu.comenca(index)
}

// Stores the chosen search hit, closes the search and menu, and navigates to it.
private fun obreTroballa(
    scope: CoroutineScope, troballa: MutableState<Troballa>, consulta: MutableState<String>,
    cerca: MutableState<Boolean>, menu: MutableState<Boolean>, navegacio: Navegacio, t: Troballa, q: String
) {
    troballa.value = t
    consulta.value = q
    cerca.value = false
    menu.value = false
    // The state changes apply at once, while navigation runs later in the scope and is not
    // awaited.
    scope.launch { navegacio.navega(t) }
}

@Composable
private fun ReproductorVeu(veu: LectorVeu, ajustos: Ajustos, canvia: (Ajustos) -> Unit) {
    Row(
        Modifier.padding(12.dp).fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(28.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Headphones, null, tint = Xoriguer.taronja, modifier = Modifier.padding(start = 8.dp))
        // Skipping is only enabled while voice is active.
        IconButton(onClick = { veu.salta(-1) }, enabled = veu.actiu) { Icon(Icons.Default.FastRewind, null) }
        // Resumes from the voice's own current index rather than the page on screen.
        IconButton(onClick = { if (veu.actiu) veu.pausa() else veu.comenca(veu.index) }) {
            Icon(
                if (veu.actiu) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (veu.actiu) "Pausa" else "Continua", tint = Xoriguer.crema
            )
        }
        IconButton(onClick = { veu.salta(1) }, enabled = veu.actiu) { Icon(Icons.Default.FastForward, null) }
        Spacer(Modifier.weight(1f))
        val velocitats = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        // Cycles through the speeds and wraps from 2 back to 0.75. A speed not in the list gives
        // indexOf -1, so the next pick is 0.75. The label drops a trailing ".0", so 1.0 shows "1×"
        // while 1.5 shows "1.5×".
        TextButton(onClick = {
            val pos = (velocitats.indexOf(ajustos.velocitatVeu) + 1) % velocitats.size
            canvia(ajustos.copy(velocitatVeu = velocitats[pos]))
        }) { Text("${ajustos.velocitatVeu}×".replace(".0×", "×"), color = Xoriguer.crema) }
        if (veu.actiu) IconButton(onClick = { veu.atura() }) { Icon(Icons.Default.Stop, null) }
    }
}
