/*
 * Shows the update notices and the about dialog. DialegQuantA runs an on-demand check through
 * Actualitzacions.comprova in a coroutine. When that check finds a version, it clears the ignored
 * version and hands the VersioNova to the trobada callback. AvisVersioNova is a tappable banner
 * that opens DialegNovetats through its own local state. Its × button stores the version as
 * ignored in Actualitzacions and then calls amaga, so the caller decides whether the banner
 * disappears.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.logo
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

/** Avís d'actualització. */
@Composable
fun AvisVersioNova(v: VersioNova, amaga: () -> Unit) {
    // Local flag that is true while the release-notes dialog is open; only the banner tap sets it
    // and only the dialog's close callback clears it.
    var notes by remember { mutableStateOf(false) }
    // Modifier order matters here: the first padding is an outer margin left outside the rounded
    // background and the click area, while the last padding is inner spacing inside them.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .background(cat.xoriguer.lectura.tema.Xoriguer.ui, RoundedCornerShape(10.dp))
            .clickable { notes = true }
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services skip it as
        // decorative.
        Icon(Icons.Default.NewReleases, null, tint = cat.xoriguer.lectura.tema.Xoriguer.taronja)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width remains, so the two trailing buttons
        // keep their natural size and long text wraps instead of pushing them off.
        Column(Modifier.weight(1f)) {
            Text("Hi ha una versió nova: ${v.versio}", color = cat.xoriguer.lectura.tema.Xoriguer.crema, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The installed version is hard-coded here and again in DialegQuantA, so both strings
            // must be changed together.
            Text("Tens la 0.7.3. Toca per veure què hi ha de nou.", color = cat.xoriguer.lectura.tema.Xoriguer.mut, fontSize = 12.sp)
        }
        // Obre l'enllaç de baixada.
        TextButton(onClick = { Plataforma.obreWeb(v.baixada) }) { Text("Actualitza") }
        // Descarta aquesta versió.
        TextButton(onClick = { Actualitzacions.setIgnorada(v.versio); amaga() }) { Text("×") }
    }
    // The dialog gets a lambda that resets notes, which is the only way it leaves the composition.
    if (notes) DialegNovetats(v, { notes = false })
}

/** Mostra les notícies (novetats + com instal·lar) de la versió oferta i permet baixar-la. */
@Composable
private fun DialegNovetats(nova: VersioNova, tanca: () -> Unit) {
    // Only the confirm button both opens the download and closes the dialog; the dismiss button
    // opens the full page but leaves the dialog showing.
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { TextButton(onClick = { Plataforma.obreWeb(nova.baixada); tanca() }) { Text("Baixa-la") } },
        dismissButton = { TextButton(onClick = { Plataforma.obreWeb(nova.pagina) }) { Text("Tota la informació") } },
        title = { Text("Novetats de la versió ${nova.versio}") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // ifBlank also covers notes made only of whitespace, so the dialog never shows an
                // empty body.
                Text(nova.notes.ifBlank { "No hi ha notes per a aquesta versió." },
                    color = cat.xoriguer.lectura.tema.Xoriguer.txt, fontSize = 14.sp, lineHeight = 20.sp)
                // The extra install hint depends on an exact match of the platform name; any other
                // value gets no hint.
                if (Plataforma.nom == "Android") Text(
                    "\nEn obrir l'APK, el telèfon et demanarà permís per instal·lar-lo. S'instal·la a sobre de la versió que tens, sense perdre res.",
                    color = cat.xoriguer.lectura.tema.Xoriguer.mut, fontSize = 12.sp,
                )
                if (Plataforma.nom == "Windows") Text(
                    "\nDescomprimeix el ZIP a la mateixa carpeta d'abans (o en una de nova) i obre «Lectura Xoriguer.exe». Les teves dades es mantenen.",
                    color = cat.xoriguer.lectura.tema.Xoriguer.mut, fontSize = 12.sp,
                )
            }
        },
        containerColor = cat.xoriguer.lectura.tema.Xoriguer.ui,
    )
}

/**
 * About dialog with the app version, a manual update check, and links to the source code and
 * website.
 */
@Composable
fun DialegQuantA(tanca: () -> Unit, trobada: (VersioNova) -> Unit) {
    // This scope is cancelled when the dialog leaves the composition, so closing the dialog
    // abandons a check that is still running.
    val scope = rememberCoroutineScope()
    // A null value hides the status line; it is set to the progress text before the coroutine
    // starts.
    var estat by remember { mutableStateOf<String?>(null) }
    var nova by remember { mutableStateOf<VersioNova?>(null) }
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { TextButton(onClick = tanca) { Text("Tanca") } },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Image(painterResource(Res.drawable.logo), null, Modifier.size(150.dp))
                Text("Versió 0.7.3", color = cat.xoriguer.lectura.tema.Xoriguer.crema, fontWeight = FontWeight.Bold)
                Text("Lector de llibres gratuït i de codi obert (GPL-3.0).", color = cat.xoriguer.lectura.tema.Xoriguer.mut, fontSize = 13.sp, textAlign = TextAlign.Center)
                OutlinedButton(onClick = {
                    estat = "Comprovant…"
                    scope.launch {
                        // runCatching turns any exception from the check into a failure result,
                        // which then shows the connection message.
                        val r = runCatching { Actualitzacions.comprova(true) }
                        // A success with null clears nova and reports being up to date. A success
                        // with a version clears the ignored mark first, so a version the user
                        // dismissed earlier can show again, and then reports it to trobada. A
                        // failure leaves nova unchanged, so a button from an earlier check stays
                        // visible.
                        estat = if (r.isSuccess) {
                            val v = r.getOrNull(); nova = v
                            if (v == null) "Tens la versió més nova."
                            else { Actualitzacions.setIgnorada(null); trobada(v); "Hi ha la versió ${v.versio}." }
                        } else "No s'ha pogut comprovar (cal connexió a internet)."
                    }
                }) { Text("Comprova actualitzacions") }
                estat?.let { Text(it, color = cat.xoriguer.lectura.tema.Xoriguer.taronja, fontSize = 13.sp) }
                // The download button appears only after a check has returned a version.
                nova?.let { v ->
                    Button(onClick = { Plataforma.obreWeb(v.baixada) },
                        colors = ButtonDefaults.buttonColors(containerColor = cat.xoriguer.lectura.tema.Xoriguer.taronja, contentColor = cat.xoriguer.lectura.tema.Xoriguer.fons)) {
                        Text("Baixa la ${v.versio}", fontWeight = FontWeight.Bold)
                    }
                }
                // Alignment.Top keeps the two link buttons top-aligned if one of their labels
                // wraps to more lines.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { Plataforma.obreWeb("https://github.com/autor-exemple/lector-exemple") }) { Text("Codi font") }
                    TextButton(onClick = { Plataforma.obreWeb("https://lector.example/") }) { Text("lector.example") }
                }
            }
        },
        containerColor = cat.xoriguer.lectura.tema.Xoriguer.ui,
    )
}
