/*
 * Builds the library-management screens: a bottom sheet for one book with its details, a manual
 * finished marker, collection chips and file actions, a screen that lists groups of duplicate
 * books, and a dialog for choosing the sync folder. Every read and change goes through the
 * Biblioteca passed in. Each dialog is shown while a remembered flag or nullable value is set, and
 * that flag is cleared by the dialog's buttons. File actions report their outcome as text at the
 * bottom of the sheet. Both screens confirm deletion through the shared ConfirmaEsborrar dialog.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.tema.Xoriguer

import kotlinx.coroutines.launch

/**
 * The three dialogs are composed after the sheet, outside its content, so each one appears on top
 * whenever its flag is true. tanca is used both to dismiss the sheet and to close it after a
 * successful delete.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun FitxaLlibre(
    llibre: Llibre,
    bib: Biblioteca,
    obre: (Llibre) -> Unit,
    tanca: () -> Unit
) {
  val scope = rememberCoroutineScope()
  // The book as it is now: a rename or a move gives it a new path.
  var l by remember { mutableStateOf(llibre) }
  var mostraRenom by remember { mutableStateOf(false) }
  var mostraEsborrar by remember { mutableStateOf(false) }
  var mostraColleccio by remember { mutableStateOf(false) }
  // Holds the last outcome text of a rename, move or delete; null hides the line. It is never
  // cleared, so it stays visible until the next action replaces it.
  var missatge by remember { mutableStateOf<String?>(null) }
  ModalBottomSheet(onDismissRequest = tanca, containerColor = Xoriguer.ui) {
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Row {
        Portada(l, Modifier.width(80.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
          Text(l.titol, color = Xoriguer.crema, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
          l.autor?.let { Text(it, color = Xoriguer.txt) }
          l.serie?.let { Text("Sèrie: $it", color = Xoriguer.mut, fontSize = 12.sp) }
          Text("${l.format.etiqueta} · ${mida(l.mida)}", color = Xoriguer.mut, fontSize = 12.sp)
          // Shown only when progress is stored under this book's path; the fraction is truncated,
          // so 0.456 is shown as "Llegit: 45 %".
          bib.progres[l.cami]?.let { Text("Llegit: ${(it.percent * 100).toInt()} %", color = Xoriguer.mut, fontSize = 12.sp) }
        }
      }
      Text(l.cami, color = Xoriguer.mut, fontSize = 11.sp)
      // «L'he acabat de llegir»: marcador manual.
      val acabat = bib.estadistiques.estaAcabat(l.cami)
      Row(
        Modifier.fillMaxWidth().clickable {
          if (acabat) bib.estadistiques.desmarcaAcabat(l.cami)
          else bib.estadistiques.marcaAcabat(l)
        },
        verticalAlignment = Alignment.CenterVertically
      ) {
        // onCheckedChange is null, so the row's clickable handles the tap and the checkbox only
        // mirrors the state.
        Checkbox(acabat, null, colors = CheckboxDefaults.colors(checkedColor = Xoriguer.taronja, checkmarkColor = Xoriguer.fons))
        Text("L'he acabat de llegir", color = Xoriguer.txt, fontSize = 14.sp)
      }
      Button(onClick = { obre(l) }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(Xoriguer.taronja, Xoriguer.fons)) { Text("Obre") }

      Text("Col·leccions", color = Xoriguer.mut, fontSize = 12.sp)
      FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One chip per collection; membership is tested by the book's path, so tapping the chip
        // removes the book if the path is listed and adds it otherwise.
        for ((nom, cams) in bib.colleccions) {
          val enLa = l.cami in cams
          FilterChip(selected = enLa,
            onClick = {
              if (enLa) bib.treuDeColleccio(nom, l)
              else bib.afegeixAColleccio(nom, l)
            },
            label = { Text(nom) },
            leadingIcon = if (enLa) {
              @Composable { Icon(Icons.Default.Check, contentDescription = null) }
            } else null,
            colors = FilterChipDefaults.filterChipColors(Xoriguer.ui2, Xoriguer.txt, selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Xoriguer.fons, selectedLeadingIconColor = Xoriguer.fons))
        }
        // Opens the new-collection dialog, which both creates the collection and puts this book in
        // it.
        AssistChip(onClick = { mostraColleccio = true },
          label = { Text("Nova…") },
          leadingIcon = {
            Icon(Icons.Default.Add, contentDescription = null)
          },
          colors = AssistChipDefaults.assistChipColors(labelColor = Xoriguer.crema, leadingIconContentColor = Xoriguer.taronja))
      }

      HorizontalDivider(color = Xoriguer.ui3)
      Text("Fitxer", color = Xoriguer.mut, fontSize = 12.sp)
      Accio("Canvia el nom del fitxer", Icons.Default.DriveFileRenameOutline) { mostraRenom = true }
      Accio("Mou a una altra carpeta", Icons.Default.DriveFileMove) {
        // Runs in the composition's coroutine scope, which is cancelled when the sheet leaves
        // composition; a cancelled picker leaves the message as it was.
        scope.launch {
          val carpeta = Plataforma.triaCarpeta() ?: return@launch
          missatge = if (bib.mou(l, carpeta)?.let { nou -> l = bib.llibres.first { it.cami == nou } } != null) "Mogut a $carpeta."
          else "No s'ha pogut moure (potser ja n'hi ha un d'igual a la carpeta)."
        }
      }
      Accio("Esborra el fitxer", Icons.Default.DeleteForever, vermell = true) { mostraEsborrar = true }
      missatge?.let { Text(it, color = Xoriguer.taronja, fontSize = 13.sp) }
    }
  }

  // The field's state is created with remember inside this branch, so it is forgotten when the
  // dialog closes and starts again from the current file name on the next open; "llibre.epub"
  // starts as "llibre" with ".epub" as a fixed suffix.
  if (mostraRenom) {
    // Només es canvia el nom; l'extensió es manté.
    var nom by remember { mutableStateOf(l.nomFitxer.substringBeforeLast('.')) }
    // The new name is trimmed before reanomena; a non-null result counts as success, and either
    // way the dialog closes and the outcome goes to missatge.
    AlertDialog(
      onDismissRequest = { mostraRenom = false },
      confirmButton = {
        TextButton(onClick = {
          missatge = if (bib.reanomena(l, nom.trim())?.let { nou -> l = bib.llibres.first { it.cami == nou } } != null) "Nom canviat."
          else "No s'ha pogut canviar el nom (potser ja n'hi ha un d'igual)."
          mostraRenom = false
        }) { Text("Canvia") }
      },
      dismissButton = { TextButton(onClick = { mostraRenom = false }) { Text("Cancel·la") } },
      title = { Text("Canvia el nom") },
      text = {
        OutlinedTextField(nom, { nom = it },
          suffix = { Text("." + l.nomFitxer.substringAfterLast('.')) },
          singleLine = true)
      },
      containerColor = Xoriguer.ui
    )
  }

  // A successful delete closes the whole sheet, since the book no longer exists; on failure the
  // sheet stays open and shows the error.
  if (mostraEsborrar) {
    ConfirmaEsborrar(l,
      si = {
        if (bib.esborra(l)) tanca()
        else missatge = "No s'ha pogut esborrar."
        mostraEsborrar = false
      },
      no = { mostraEsborrar = false })
  }

  if (mostraColleccio) {
    // Starts empty on every opening, because the state leaves composition with the dialog.
    var nom by remember { mutableStateOf("") }
    AlertDialog(
      onDismissRequest = { mostraColleccio = false },
      confirmButton = {
        TextButton(onClick = {
          if (nom.isNotBlank()) {
            // Blank input just closes the dialog; otherwise the trimmed name is used for both
            // calls, so "  Poesia " creates and fills "Poesia".
            bib.creaColleccio(nom.trim())
            bib.afegeixAColleccio(nom.trim(), l)
          }
          mostraColleccio = false
        }) { Text("Crea") }
      },
      dismissButton = { TextButton(onClick = { mostraColleccio = false }) { Text("Cancel·la") } },
      title = { Text("Nova col·lecció") },
      text = {
        OutlinedTextField(nom, { nom = it },
          placeholder = { Text("Nom") },
          singleLine = true)
      },
      containerColor = Xoriguer.ui
    )
  }
}

/**
 * Tapping outside the dialog calls no, just like Cancel·la; callers must clear their own
 * visibility state in both si and no, or the dialog stays up.
 */
@Composable
fun ConfirmaEsborrar(l: Llibre, si: () -> Unit, no: () -> Unit) {
  AlertDialog(
    onDismissRequest = no,
    confirmButton = { TextButton(onClick = si) { Text("Esborra") } },
    dismissButton = { TextButton(onClick = no) { Text("Cancel·la") } },
    title = { Text("Esborrar el fitxer?") },
    text = {
      Text("S'esborrarà «${l.nomFitxer}» del disc i no es podrà recuperar. Les cites i notes que n'hagis fet es mantenen a Cites i notes.",
        color = Xoriguer.txt)
    },
    containerColor = Xoriguer.ui
  )
}

/**
 * Full-width text button used for the sheet's file actions; vermell tints both the icon and the
 * label with the accent colour.
 */
@Composable
private fun Accio(text: String, icona: ImageVector, vermell: Boolean = false, onClick: () -> Unit) {
  TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
    Icon(icona, contentDescription = null, tint = if (vermell) Xoriguer.taronja else Xoriguer.crema)
    Spacer(Modifier.width(10.dp))
    Text(text, Modifier.weight(1f), color = if (vermell) Xoriguer.taronja else Xoriguer.txt)
  }
}

@Composable
fun DuplicatsPantalla(bib: Biblioteca, obre: (Llibre) -> Unit, enrere: () -> Unit) {
  // Es recalcula només quan canvia la llista de llibres.
  val grups = remember(bib.llibres) { bib.duplicats() }
  // The book awaiting confirmation; a non-null value shows the delete dialog.
  var perEsborrar by remember { mutableStateOf<Llibre?>(null) }
  Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
    Capcalera()
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
      IconButton(onClick = enrere) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Xoriguer.crema) }
      Text("Llibres duplicats", Modifier.weight(1f), color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold)
      // Counts groups, not individual copies.
      Text(grups.size.toString(), color = Xoriguer.mut, fontSize = 13.sp)
    }
    if (grups.isEmpty()) {
      Text("No hi ha cap llibre repetit. 👍", Modifier.fillMaxWidth().padding(32.dp), color = Xoriguer.mut, textAlign = TextAlign.Center)
    } else {
      LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The key joins the paths of every copy in the group, e.g. "a/x.epub, b/x.pdf", so it
        // stays stable while the group's members are unchanged.
        items(grups, key = { g -> g.joinToString { it.cami } }) { g ->
          Column(Modifier.fillMaxWidth().background(Xoriguer.ui).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Uses the first copy's title as the group heading, so every group must hold at least
            // one book.
            Text(g.first().titol, color = Xoriguer.crema, fontWeight = FontWeight.Bold)
            for (ll in g) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the text area opens the copy, so a tap on the delete icon doesn't also open
                // it.
                Column(Modifier.weight(1f).clickable { obre(ll) }) {
                  Text(ll.cami, color = Xoriguer.mut, fontSize = 11.sp)
                  Text("${ll.format.etiqueta} · ${mida(ll.mida)}", color = Xoriguer.txt, fontSize = 12.sp)
                }
                IconButton(onClick = { perEsborrar = ll }) {
                  Icon(Icons.Default.DeleteForever, contentDescription = null, tint = Xoriguer.taronja)
                }
              }
            }
          }
        }
      }
    }
  }
  // The result of esborra is ignored and the dialog closes either way; the groups are recomputed
  // only when bib.llibres changes.
  perEsborrar?.let { ll ->
    ConfirmaEsborrar(ll, { bib.esborra(ll); perEsborrar = null }, { perEsborrar = null })
  }
}

/**
 * Dialog for choosing, syncing and disconnecting the sync folder; closing it with tanca discards
 * the local status text.
 */
@Composable
fun DialegSincronitzacio(bib: Biblioteca, tanca: () -> Unit) {
  val scope = rememberCoroutineScope()
  // Local copy of the global folder, so the dialog recomposes when it changes; every write below
  // updates both.
  var carpeta by remember { mutableStateOf(Sincronitzacio.carpeta) }
  var estat by remember { mutableStateOf<String?>(null) }
  // The sync button calls sincronitza straight from the click handler. Any exception it throws is
  // turned into "Error: " plus its message. The button stays disabled until a folder is set.
  AlertDialog(
    onDismissRequest = tanca,
    confirmButton = {
      TextButton(
        onClick = { estat = runCatching { Sincronitzacio.sincronitza(bib) }.getOrElse { "Error: ${it.message}" } },
        enabled = carpeta != null
      ) { Text("Sincronitza ara") }
    },
    dismissButton = {
      Row {
        TextButton(onClick = {
          scope.launch {
            // Picking runs in a coroutine; a null result, such as a cancelled picker, leaves the
            // folder and the status as they were, while a new folder clears the old status.
            val triada = Sincronitzacio.triaCarpeta()
            if (triada != null) {
              carpeta = triada
              estat = null
            }
          }
        }) { Text("Tria carpeta") }
        // Offered only when a folder is set; it clears the global setting and the local copy
        // together, which disables the sync button.
        if (carpeta != null) {
          TextButton(onClick = {
            Sincronitzacio.carpeta = null
            carpeta = null
          }) { Text("Desconnecta") }
        }
      }
    },
    title = { Text("Sincronització") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Tria una carpeta que el núvol ja sincronitzi (Google Drive per a ordinador, Dropbox, OneDrive…). S'hi desaran el progrés, les cites i notes, les col·leccions i el diccionari, i es combinaran amb els dels altres dispositius que facin servir la mateixa carpeta.",
          color = Xoriguer.txt, fontSize = 13.sp)
        // Shows the chosen folder as stored, or a dimmed placeholder when none is set.
        Text(carpeta ?: "Cap carpeta triada",
          color = if (carpeta != null) Xoriguer.crema else Xoriguer.mut, fontSize = 12.sp)
        // Result of the last sync attempt from this dialog, whether a returned message or an
        // error.
        estat?.let { Text(it, color = Xoriguer.taronja, fontSize = 13.sp) }
        Text("Es torna a sincronitzar sol cada cop que obres l'app i quan tanques un llibre.",
          color = Xoriguer.mut, fontSize = 11.sp)
      }
    },
    containerColor = Xoriguer.ui
  )
}
