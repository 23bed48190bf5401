/*
 * Shows every annotation in the library as one filtered and sorted list, rebuilt from
 * biblioteca.anotacions.totes on each composition. The filter and order chips change remembered
 * state, which recomputes llista, and the copy button exports exactly that visible list. Ordering
 * by book turns the list into sections with one header per book. The pencil puts an annotation
 * into editant, which opens DialegEditaCita; saving, deleting or closing sets it back to null.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Totes les cites, notes i marcadors de tots els llibres: filtre, ordre, agrupació per llibre
 * (amb l'ordre «Per llibre»), edició i salt al llibre.
 */
@Composable
fun CitesPantalla(biblioteca: Biblioteca, obre: (Anotacio) -> Unit, enrere: () -> Unit) {
    var filtre by remember { mutableStateOf(Filtre.TOTES) }
    var ordre by remember { mutableStateOf(OrdreCites.RECENTS) }
    // Kept as a MutableState object rather than a delegated var, so the item content builders can
    // receive it and set it.
    val editant = remember { mutableStateOf<Anotacio?>(null) }
    val porta = LocalClipboardManager.current
    // This is not remembered, so edits and deletions made through the dialog show up on the next
    // composition.
    val llista = biblioteca.anotacions.totes
        .filter {
            when (filtre) {
                Filtre.TOTES -> true
                // Quotes and notes share tipus CITA and differ only by teNota, so CITES and NOTES
                // split them with no overlap, while MARCADORS ignores teNota.
                Filtre.CITES -> it.tipus == TipusAnotacio.CITA && !it.teNota
                Filtre.NOTES -> it.tipus == TipusAnotacio.CITA && it.teNota
                Filtre.MARCADORS -> it.tipus == TipusAnotacio.MARCADOR
            }
        }
        .let { l ->
            when (ordre) {
                OrdreCites.RECENTS -> l.sortedByDescending { it.data }
                // Sorts by case-insensitive title, with ties broken by cami, then bloc, then
                // inici.
                OrdreCites.LLIBRE -> l.sortedWith(compareBy({ it.titolLlibre.lowercase() }, { it.cami }, { it.bloc }, { it.inici }))
                // Sorts by colour ordinal, then newest first within a colour by negating data:
                // -200 sorts before -100, so data 200 comes first.
                OrdreCites.COLOR -> l.sortedWith(compareBy({ it.color.ordinal }, { -it.data }))
            }
        }

    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera {
            IconButton(enrere) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Enrere", tint = Xoriguer.crema) }
            // Copies the filtered and sorted list as text. The button is disabled when that list
            // is empty.
            IconButton({ porta.setText(AnnotatedString(Anotacions.comText(llista))) }, enabled = llista.isNotEmpty()) {
                Icon(Icons.Default.ContentCopy, "Copia", tint = Xoriguer.crema)
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Filter and order chips share one scrolling row, and a chip is shown selected when it
            // equals the current value.
            Filtre.entries.forEach { f -> XipCites(f.nom, filtre == f) { filtre = f } }
            OrdreCites.entries.forEach { o -> XipCites(o.nom, ordre == o) { ordre = o } }
        }
        // This message also appears when annotations exist but the current filter excludes all of
        // them.
        if (llista.isEmpty()) {
            Text("Encara no hi ha cap cita ni nota. Mantén premut un paràgraf mentre llegeixes per desar-ne una.",
                Modifier.fillMaxWidth().padding(32.dp), color = Xoriguer.mut, textAlign = TextAlign.Center)
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // groupBy keeps keys in first-seen order and elements in list order, so books appear
            // in the title order sorted above.
            if (ordre == OrdreCites.LLIBRE) {
                // Agrupades per llibre: una capçalera per llibre i les targetes sense el títol.
                llista.groupBy { it.cami }.values.forEach { grup ->
                    item(key = "l" + grup[0].cami) { Seccio(grup[0].titolLlibre) }
                    // The "l" and "a" prefixes keep header keys and card keys distinct within the
                    // same LazyColumn.
                    items(grup.size, key = { "a" + grup[it].id }, contentType = TipusDelItem2(ClauBuida2, grup)) {
                        ContingutDelItem2(grup, obre, editant)(this, it)
                    }
                }
            } else items(llista.size, key = { llista[it].id }, contentType = TipusDelItem(ClauBuida, llista)) {
                // In the flat list, the bare annotation id is the item key.
                ContingutDelItem(llista, obre, editant)(this, it)
            }
        }
    }
    // The dialog sits outside the Column and is shown while editant holds an annotation. Each
    // action resets editant to null, which closes the dialog.
    editant.value?.let { a ->
        DialegEditaCita(a,
            desa = { biblioteca.anotacions.actualitza(it); editant.value = null },
            esborra = { biblioteca.anotacions.esborra(a); editant.value = null },
            tanca = { editant.value = null })
    }
}

/** Fila d'una cita: la targeta obre el llibre a la cita; el llapis l'edita. */
@Composable
internal fun Fila(anotacio: Anotacio, mostraLlibre: Boolean, obre: (Anotacio) -> Unit, selecciona: () -> Unit) {
    // Tapping the card opens the book at the annotation, while the pencil calls selecciona.
    TargetaCita(anotacio, mostraLlibre, { obre(anotacio) }) {
        IconButton(selecciona) { Icon(Icons.Default.Edit, "Edita", tint = Xoriguer.mut) }
    }
}

/**
 * When selected, the chip has an orange container and its label takes the background colour.
 */
@Composable
private fun XipCites(text: String, actiu: Boolean, onClick: () -> Unit) = FilterChip(
    actiu, onClick, { Text(text, fontSize = 13.sp) },
    colors = FilterChipDefaults.filterChipColors(
        containerColor = Xoriguer.ui, labelColor = Xoriguer.txt,
        selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Xoriguer.fons,
    ),
)
