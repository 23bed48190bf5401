/*
 * Covers the saved-word dictionary from two sides. DiccionariPantalla lists saved words newest
 * first; tapping a row opens a dialog with the full definition, and each row has its own delete
 * button. DialegDiccionari looks up a word selected in the reader. It shows a spinner, an error, a
 * not-found message or the definition, and lets the user save the cleaned word once under the book
 * title.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.dades.Paraula
import cat.xoriguer.lectura.tema.Xoriguer

/** Les paraules desades, de la més nova a la més antiga: veure'n la definició i esborrar-les. */
@Composable
fun DiccionariPantalla(diccionari: Diccionari, enrere: () -> Unit) {
    // Holds the word whose full definition is open; null means no dialog.
    var oberta by remember { mutableStateOf<Paraula?>(null) }
    // The list is re-sorted on each composition, so a deletion or a new save shows up straight
    // away.
    val paraules = diccionari.paraules.sortedByDescending { it.data }
    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera {
            IconButton(enrere) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Enrere", tint = Xoriguer.crema) }
        }
        Text("Diccionari", Modifier.padding(16.dp), color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        if (paraules.isEmpty()) {
            Text("Encara no has desat cap paraula. Selecciona'n una mentre llegeixes i tria «Diccionari».",
                Modifier.padding(horizontal = 16.dp), color = Xoriguer.mut)
        } else LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The key joins language and word with a tab, so the same word saved in two languages
            // gets two rows.
            items(paraules, key = { it.idioma + "\t" + it.paraula }) { p ->
                Row(Modifier.fillMaxWidth().background(Xoriguer.ui).clickable { oberta = p }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.paraula, color = Xoriguer.crema, fontWeight = FontWeight.Bold)
                        // The definition is cut to two lines here; tapping the row shows it whole
                        // in the dialog.
                        Text(p.definicio, color = Xoriguer.txt, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text("${p.idioma} · ${p.llibre}", color = Xoriguer.mut, fontSize = 11.sp, maxLines = 1)
                    }
                    // Deletes immediately, with no confirmation step.
                    IconButton({ diccionari.esborra(p) }) { Icon(Icons.Default.Delete, "Esborra", tint = Xoriguer.mut) }
                }
            }
        }
    }
    // The definition can be long, so the dialog text is capped at 420 dp and scrolls.
    oberta?.let { p ->
        AlertDialog(
            onDismissRequest = { oberta = null },
            confirmButton = { TextButton({ oberta = null }) { Text("Tanca") } },
            title = { Text(p.paraula) },
            text = { Text(p.definicio, Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) },
            containerColor = Xoriguer.ui,
        )
    }
}

/** La definició d'una paraula seleccionada al lector, amb l'opció de desar-la al diccionari. */
@Composable
fun DialegDiccionari(paraula: String, idioma: String, titol: String, diccionari: Diccionari, tanca: () -> Unit) {
    // null mentre es busca; després, la definició (null si no n'hi ha) o l'error.
    val resultat by produceState<Result<String?>?>(null, paraula, idioma) {
        // Keyed on paraula and idioma, so a change to either starts a new lookup. runCatching
        // turns a failure into a Result the dialog can show, and a successful null means the word
        // was not found.
        value = runCatching { Diccionari.busca(paraula, idioma) }
    }
    // Once the word is saved, the button stays disabled and reads "Desada" for as long as this
    // dialog stays composed.
    var desada by remember { mutableStateOf(false) }
    // definicio is null while loading, after a failure and when nothing was found, so the Desa
    // button appears only with a definition.
    val definicio = resultat?.getOrNull()
    // La paraula com la busca el diccionari: «casa», dona casa.
    val neta = Diccionari.neta(paraula)
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = {
            if (definicio != null) TextButton({ diccionari.desa(neta, definicio, idioma, titol); desada = true }, enabled = !desada) {
                Text(if (desada) "Desada" else "Desa")
            }
        },
        dismissButton = { TextButton(tanca) { Text("Tanca") } },
        title = { Text(neta) },
        text = {
            val r = resultat
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                // Order matters here. null means the lookup is still running, a failure means it
                // could not be done, and only after both are ruled out does a null definicio mean
                // "not found".
                when {
                    r == null -> CircularProgressIndicator(color = Xoriguer.taronja)
                    r.isFailure -> Text("No s'ha pogut consultar el diccionari (cal connexió a internet).", color = Xoriguer.mut)
                    definicio == null -> Text("No s'ha trobat «$neta» al diccionari.", color = Xoriguer.mut)
                    else -> Text(definicio, color = Xoriguer.txt)
                }
            }
        },
        containerColor = Xoriguer.ui,
    )
}
