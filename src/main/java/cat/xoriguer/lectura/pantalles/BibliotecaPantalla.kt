/*
 * Builds the library screen: it filters, sorts and groups the books of a Biblioteca from the
 * search text, the chips and the saved preferences, then shows them as a grid or a list, with a
 * "continue reading" strip on top when nothing narrows the view. BibliotecaPantalla owns all UI
 * state as remembered MutableState objects. It hands several of those objects, not their values,
 * to the header and its menus, which read and write them through small accessor helpers, so a
 * choice made in a menu recomposes the screen. Every preference change goes through canvia, which
 * updates the state and then persists it. Folder, sync, about and book-card dialogs appear when
 * the flags the menus set become true, and each dialog clears its own flag on close.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.recarregaBiblioteca
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.dades.Progres
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.logo
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton

/**
 * Root composable of the library. ves switches to another section, and obre opens a book. All
 * state lives here and is derived in order: filters and search give filtrats, filtrats gives
 * agrupats, and the progress map separately gives enCurs. The rendering branch then picks between
 * the permission message, the empty message, the grid and the list.
 */
@Composable
fun BibliotecaPantalla(bib: Biblioteca, ves: (Seccio) -> Unit, obre: (Llibre) -> Unit) {
    // Scope tied to this composition. Rescans launched from the header, the menu or the folder
    // dialog run in it, and they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Kept as a MutableState object, not only as a delegate, so the header can toggle the field
    // and clear the text when it hides the search.
    val cercaEstat = remember { mutableStateOf("") }
    var cerca by cercaEstat
    val mostrarCercaEstat = remember { mutableStateOf(false) }
    var mostrarCerca by mostrarCercaEstat
    var filtre by remember { mutableStateOf<Format?>(null) }
    var filtreColleccio by remember { mutableStateOf<String?>(null) }
    var llegint by remember { mutableStateOf(false) }
    // Preferences are loaded once, when the screen first composes. Later changes arrive through
    // canvia, which writes this same state, so there is no second load.
    val prefsEstat = remember { mutableStateOf(PrefsBiblio.carrega()) }
    val prefs by prefsEstat
    val mostraOpcions = remember { mutableStateOf(false) }
    val mostraOrdenacio = remember { mutableStateOf(false) }
    val mostraFiltres = remember { mutableStateOf(false) }
    val mostraCarpetesEstat = remember { mutableStateOf(false) }
    var mostraCarpetes by mostraCarpetesEstat
    val mostraSincronitzacioEstat = remember { mutableStateOf(false) }
    var mostraSincronitzacio by mostraSincronitzacioEstat
    var llibreSeleccionat by remember { mutableStateOf<Llibre?>(null) }
    val menuCapcalera = remember { mutableStateOf(false) }
    val mostraQuantEstat = remember { mutableStateOf(false) }
    var mostraQuant by mostraQuantEstat
    var novaVersio by remember { mutableStateOf<VersioNova?>(null) }
    // Runs once, when the screen enters composition. Any exception from the check becomes null, so
    // no banner shows. A version equal to Actualitzacions.ignorada is also dropped.
    LaunchedEffect(Unit) {
        novaVersio = runCatching { Actualitzacions.comprova() }.getOrNull()?.takeIf { it.versio != Actualitzacions.ignorada }
    }
    // A fresh map on each recomposition. remember compares keys with equals, and maps compare by
    // content, so the derived lists below are recomputed only when some progress value really
    // changes.
    val progressos = bib.progres.toMap()

    // The states are copied into plain locals so the remember block below captures fixed values
    // and lists each one as a key. Any change to a filter, the order or the collections reruns the
    // pipeline.
    val format = filtre
    val nomesLlegint = llegint
    val ordre = prefs.ordre
    val colleccions = bib.colleccions
    val col = filtreColleccio
    // All filters combine with AND. A book must match the format chip, the chosen collection, the
    // "reading" range and the search text at once. The sort runs last, over what is left.
    val filtrats = remember(bib.llibres, cerca, format, col, nomesLlegint, ordre, progressos, colleccions) {
        val query = cerca.trim().lowercase()
        val enColleccio = col?.let { colleccions[it].orEmpty() }
        bib.llibres.asSequence()
            .filter { format == null || it.format == format }
            .filter { enColleccio == null || enColleccio.contains(it.cami) }
            .filter { !nomesLlegint || (progressos[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .filter {
                // An empty query keeps every book. A null author or series compares as not true
                // and never matches, so a search on it only fails.
                query.isEmpty() ||
                    it.titol.lowercase().contains(query) ||
                    it.autor?.lowercase()?.contains(query) == true ||
                    it.nomFitxer.lowercase().contains(query) ||
                    it.serie?.lowercase()?.contains(query) == true
            }.let { seq ->
                when (ordre) {
                    // Books never opened have no darreraLectura and use 0, so they sink to the
                    // end. Among them, and on any tie, the most recently modified file comes
                    // first.
                    Ordre.RECENTS -> seq.sortedWith(compareByDescending<Llibre> { progressos[it.cami]?.darreraLectura ?: 0L }.thenByDescending { it.modificat })
                    Ordre.TITOL -> seq.sortedBy { it.titol.lowercase() }
                    Ordre.AUTOR -> seq.sortedBy { (it.autor ?: "\uFFFF").lowercase() }
                    Ordre.AFEGITS -> seq.sortedByDescending { it.modificat }
                    Ordre.MIDA -> seq.sortedByDescending { it.mida }
                }.toList()
            }
    }
    // agrupats is a list of (label, books) pairs. A null label means no group heading, which
    // gridContent and listContent then skip.
    val grup = prefs.grup
    val agrupats = remember(filtrats, grup, colleccions) {
        when (grup) {
            Grup.CAP -> listOf(null to filtrats)
            // The sort is case-insensitive, with a case-sensitive tie-break. Without thenBy, the
            // sorted map would treat "ana" and "Ana" as one key and one group would replace the
            // other.
            Grup.AUTOR -> filtrats.groupBy { it.autor ?: "Autor desconegut" }.toSortedMap(compareBy<String> { it.lowercase() }.thenBy { it }).toList()
            Grup.SERIE -> filtrats.groupBy { it.serie ?: "Sense sèrie" }.toSortedMap(compareBy<String> { if (it == "Sense sèrie") "\uFFFF" else it.lowercase() }.thenBy { it }).toList()
            // FORMAT groups are not sorted. groupBy keeps the order in which each format first
            // appears in filtrats, so the group order follows the chosen sort.
            Grup.FORMAT -> filtrats.groupBy { it.format.etiqueta }.toList()
            // Agrupa pel nom de la carpeta que conté el fitxer
            Grup.CARPETA -> filtrats.groupBy { it.cami.substringBeforeLast('/').substringBeforeLast('\\').substringAfterLast('/').substringAfterLast('\\') }
                .toSortedMap(compareBy<String> { it.lowercase() }.thenBy { it }).toList()
            // Agrupa per les col·leccions que l'usuari ha definit; els que no en tenen van a part
            Grup.COLLECCIO -> {
                // Groups follow the iteration order of bib.colleccions, and empty collections are
                // dropped. A book listed in two collections appears in both groups. Item keys
                // include the group label, so its two copies don't collide.
                val perCol = bib.colleccions.map { (nom, membres) -> nom to filtrats.filter { membres.contains(it.cami) } }
                    .filter { it.second.isNotEmpty() }
                // Books that belong to no collection at all. This group is added last, and only
                // when it is non-empty.
                val sense = filtrats.filter { llibre -> bib.colleccions.values.none { it.contains(llibre.cami) } }
                perCol + listOf("Sense col·lecció" to sense).filter { it.second.isNotEmpty() }
            }
        }
    }
    // Taken from the whole library, ignoring filters and search. These are the books in progress,
    // most recently read first, capped at 10; the screen passes only the first 6 on.
    val enCurs = remember(bib.llibres, progressos) {
        bib.llibres
            .filter { (progressos[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .sortedByDescending { progressos[it.cami]?.darreraLectura ?: 0L }
            .take(10)
    }
    // One chip per format present in the library, in enum declaration order, so chips don't
    // reorder when the book list changes.
    val formats = remember(bib.llibres) { bib.llibres.map { it.format }.distinct().sortedBy { it.ordinal } }

    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera {
            // The arguments are positional. mostraOpcions drives the view menu, menuCapcalera the
            // main options menu, and mostraFiltres the group menu. false for nomesCites shows
            // every library button.
            Capcalera(
                ves, false, scope, bib, mostrarCercaEstat, cercaEstat, mostraOpcions, prefsEstat, mostraOrdenacio,
                menuCapcalera, mostraFiltres, mostraCarpetesEstat, mostraSincronitzacioEstat, mostraQuantEstat,
            )
        }
        // Barra de progrés mentre es cerquen llibres
        if (bib.escanejant) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = Xoriguer.taronja, trackColor = Xoriguer.fons)
        // Avís que hi ha una versió nova
        val nova = novaVersio
        // Closing the banner only clears novaVersio in this screen. A later check from the about
        // dialog can set it again.
        if (nova != null) AvisVersioNova(nova) { novaVersio = null }
        // The field appears only while the search is open. Hiding it through the header also
        // empties cerca, so the hidden text never keeps filtering.
        if (mostrarCerca) OutlinedTextField(cerca, { v -> cerca = v }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), placeholder = { Text("Escriu el que busques…") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Xoriguer.taronja, cursorColor = Xoriguer.taronja))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // "Tots" is selected only when no format, "reading" or collection filter is active.
            // Pressing it clears those three but leaves the search text as it is.
            Xip("Tots (${bib.llibres.size})", filtre == null && !llegint && filtreColleccio == null) { filtre = null; llegint = false; filtreColleccio = null }
            // Only "Llegint" toggles. Collection and format chips just assign their value, so
            // pressing an active one again keeps it. "Tots" is the way to clear them.
            Xip("Llegint", llegint) { llegint = !llegint }
            // Cada col·lecció és un xip propi
            bib.colleccions.keys.forEach { nom ->
                val etiqueta = "📚 $nom"
                val seleccionat = filtreColleccio == nom
                Xip(etiqueta, seleccionat) { filtreColleccio = nom }
            }
            formats.forEach { f -> Xip(f.etiqueta, filtre == f) { filtre = f } }
        }
        when {
            // The permission check comes first, so without file access this message shows even if
            // books are already loaded.
            !Plataforma.tePermisFitxers() -> Buit("Per trobar els llibres del dispositiu cal el permís d'accés als fitxers.", "Dona permís") { Plataforma.demanaPermisFitxers() }
            // An empty library while scanning shows a waiting message with no button. Only after
            // the scan ends does the user get the link to the free books section.
            bib.llibres.isEmpty() -> if (bib.escanejant) Buit("Cercant llibres…") else Buit("No s'ha trobat cap llibre a les carpetes.\nAfegeix-ne una, o baixa'n de gratuïts.", "Llibres gratuïts") { ves(Seccio.GRATUITS) }
            else -> {
                // The continue-reading strip shows only when no search or filter is active and
                // something is in progress. Sort and group choices don't hide it.
                val capRecerca = cerca.isBlank() && filtre == null && !llegint && filtreColleccio == null
                val veureContinuar = capRecerca && enCurs.isNotEmpty()
                // The lambda is remembered once, so lazy items get the same instance on each
                // recomposition. Setting llibreSeleccionat opens the book card below, and it is
                // used as the long-press action.
                val sel = remember { { llibre: Llibre -> llibreSeleccionat = llibre }}
                // Quadrícula i miniatures comparteixen graella (només canvia l'adaptatiu).
                val llista = prefs.vista
                when (llista) {
                    Vista.QUADRICULA, Vista.MINIATURES -> {
                        val minis = llista == Vista.MINIATURES
                        // Adaptive cells fit as many columns as the minimum width allows. On 336dp
                        // of usable width, thumbnails at 78dp with 8dp spacing give (336+8)/(78+8)
                        // = 4 columns. The grid view at 118dp with 12dp spacing gives
                        // (336+12)/(118+12) = 2.
                        LazyVerticalGrid(GridCells.Adaptive(if (minis) 78.dp else 118.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(if (minis) 8.dp else 16.dp), horizontalArrangement = Arrangement.spacedBy(if (minis) 8.dp else 12.dp)) {
                            gridContent(veureContinuar, enCurs.take(6), agrupats, bib, obre, sel, minis, progressos)
                        }
                    }
                    Vista.COMPLETA, Vista.BREU -> {
                        val breu = prefs.vista == Vista.BREU
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(if (breu) 2.dp else 10.dp)) {
                            // Unlike the grid, the list also receives the preferences state, which
                            // each row item receives alongside its book.
                            listContent(veureContinuar, enCurs.take(6), agrupats, bib, obre, sel, progressos, prefsEstat)
                        }
                    }
                }
            }
        }
    }

    // Closing the folder dialog in any way always starts a rescan, whether or not folders were
    // added or removed.
    if (mostraCarpetes) DialegCarpetes(bib) {
        mostraCarpetes = false
        scope.launch { bib.escaneja() }
    }
    if (mostraSincronitzacio) DialegSincronitzacio(bib) { mostraSincronitzacio = false }
    // Diàleg «Quant a»
    if (mostraQuant) DialegQuantA({ mostraQuant = false }, { novaVersio = it })
    // Fitxa del llibre seleccionat
    llibreSeleccionat?.let {
        // The selection is cleared before obre, so the card is gone when the reader opens.
        // Dismissing it only clears the selection.
        FitxaLlibre(
            it,
            bib,
            { l ->
                llibreSeleccionat = null
                obre(l)
            },
            { llibreSeleccionat = null },
        )
    }
}

/**
 * A filter chip filled orange with a white label when selected. Xip below uses the header
 * background colours instead.
 */
@Composable
private fun XipSenzill(etiqueta: String, seleccionat: Boolean, onClick: () -> Unit) {
    // Xips taronja plens quan estan seleccionats.
    FilterChip(seleccionat, onClick, { Text(etiqueta) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Color.White, labelColor = Xoriguer.txt))
}

/**
 * An empty-state column with an icon and a centred message. The button appears only when both its
 * label and its action are given.
 */
@Composable
private fun BuitSenzill(missatge: String, boto: String? = null, onClick: (() -> Unit)? = null) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Default.AutoStories, null, Modifier.size(72.dp), tint = Xoriguer.bordeu)
        Spacer(Modifier.height(12.dp))
        Text(
            missatge,
            color = Xoriguer.txt,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp),
        )
        if (boto != null && onClick != null) {
            Spacer(Modifier.height(12.dp))
            FilledTonalButton(onClick) { Text(boto) }
        }
    }
}

/**
 * These accessors read or write the value of a MutableState passed in. Code that holds only the
 * state object can still change it, and any composable reading that value recomposes.
 */
private fun textCerca(state: MutableState<String?>): String? = state.value
private fun cercaVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setCercaVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun formatSeleccionat(state: MutableState<Format?>): Format? = state.value

private fun readText2(state: MutableState<String?>): String? { return state.value }
private fun readFlagB(state: MutableState<Boolean>): Boolean { return state.value }
private fun setObertFiltre(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readBiblio(state: MutableState<PrefsBiblio>): PrefsBiblio = state.value
private fun setBiblio(state: MutableState<PrefsBiblio>, value: PrefsBiblio) { state.value = value }
private fun setCercaText(state: MutableState<String>, value: String) { state.value = value }
private fun setText(state: MutableState<String?>, value: String?) { state.value = value }
private fun setFormat(state: MutableState<Format?>, value: Format?) { state.value = value }
private fun setLlibreSeleccionat(state: MutableState<Llibre?>, value: Llibre?) { state.value = value }

/**
 * Every preference change from the header menus goes through here. The state is set first, so the
 * screen updates, and then desa stores the new value.
 */
private fun canvia(state: MutableState<PrefsBiblio>, value: PrefsBiblio) {
    setBiblio(state, value)
    value.desa()
}

private fun menuPrincipalObert(state: MutableState<Boolean>): Boolean { return state.value }
private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuOrdreObert(state: MutableState<Boolean>): Boolean { return state.value }
private fun setOrdreMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuVistaObert(state: MutableState<Boolean>): Boolean { return state.value }
private fun setVistaMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun menuGrupObert(state: MutableState<Boolean>): Boolean { return state.value }
private fun setGrupMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagG(state: MutableState<Boolean>): Boolean { return state.value }
private fun setCarpetesMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLlibre(state: MutableState<Llibre?>): Llibre? { return state.value }
private fun readFlagH(state: MutableState<Boolean>): Boolean { return state.value }
private fun setSincronitzacioMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readVersio(state: MutableState<VersioNova?>): VersioNova? { return state.value }

/**
 * Amb el filtre actiu, nomes es veuen els llibres comencats i encara no acabats.
 */
private fun isVisible(progres: Map<String, Progres>, enCurs: MutableState<Boolean>, llibre: Llibre): Boolean {
    // With the filter on, a book passes only when its percent lies in 0.001..0.98. For example,
    // 0.5 passes, while 0.99 or a missing value (0) returns false. Because the comparisons are
    // negated, a NaN percent fails both tests and also returns false. With the filter off, every
    // book is visible.
    if (readFlagB(enCurs)) {
        val percent = progres[llibre.cami]?.percent ?: 0f
        if (!(0.001f <= percent) || !(percent <= 0.98f)) return false
    }
    return true
}
private fun readFlagI(state: MutableState<Boolean>): Boolean { return state.value }
private fun setInfoVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Header row with its icon buttons and the drop-down menus for the view, order and group filters.
@Composable
private fun RowScope.Capcalera(
    onSeccio: (Seccio) -> Unit,
    nomesCites: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    biblioteca: Biblioteca,
    cercaEstat: MutableState<Boolean>,
    cercaTextEstat: MutableState<String>,
    menuVistaEstat: MutableState<Boolean>,
    filtreEstat: MutableState<PrefsBiblio>,
    menuOrdreEstat: MutableState<Boolean>,
    menuPrincipalEstat: MutableState<Boolean>,
    menuGrupEstat: MutableState<Boolean>,
    carpetesEstat: MutableState<Boolean>,
    sincroEstat: MutableState<Boolean>,
    quantEstat: MutableState<Boolean>
) {
    // Flips visibility and then reads the new value. When the search has just been hidden, the
    // text is cleared so the list stops filtering by it.
    IconButton(onClick = remember {
        {
            setCercaVisible(cercaEstat, !cercaVisible(cercaEstat))
            if (!cercaVisible(cercaEstat)) setCercaText(cercaTextEstat, "")
        }
    }) { Icon(XIcones.Cerca, "Cerca", tint = Xoriguer.crema) }

    IconButton(onClick = remember(onSeccio) { { onSeccio(Seccio.CITES) } }) {
        // Counts every annotation in the library. The badge is hidden at zero.
        val total = biblioteca.anotacions.totes.size
        BadgedBox(
            badge = {
                if (total > 0) Badge(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons) {
                    Text(total.toString())
                }
            }
        ) { Icon(XIcones.Cites, "Cites", tint = Xoriguer.crema) }
    }

    // With nomesCites true, the free books, view, order and rescan buttons are hidden. The options
    // menu below still shows, with its gated items removed.
    if (!nomesCites) {
        IconButton(onClick = remember(onSeccio) { { onSeccio(Seccio.GRATUITS) } }) {
            Icon(XIcones.Gratuits, "Gratuïts", tint = Xoriguer.crema)
        }
        IconButton(onClick = remember { { menuVistaEstat.value = true } }) {
            Icon(readBiblio(filtreEstat).vista.icona, "Vista", tint = Xoriguer.crema)
        }
        IconButton(onClick = remember { { menuOrdreEstat.value = true } }) {
            Icon(XIcones.Ordenar, "Ordenar", tint = Xoriguer.crema)
        }
        // Disabled while a scan runs, so this button can't start a second one during a scan.
        IconButton(
            onClick = remember(scope, biblioteca) { { launchBibliotecaLoad(scope, biblioteca) } },
            enabled = !biblioteca.escanejant
        ) {
            Icon(XIcones.Refrescar, "Escanejar", tint = Xoriguer.crema)
        }
    }

    // All four drop-downs share this Box, so they open anchored at the options button, even when
    // the view or order menu was opened from its own header icon.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = remember { { menuPrincipalEstat.value = true } }) {
            Icon(XIcones.Opcions, "Opcions", tint = Xoriguer.crema)
        }
        DropdownMenu(
            expanded = menuPrincipalObert(menuPrincipalEstat),
            onDismissRequest = remember { { menuPrincipalEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            // Passes !nomesCites as connected, which decides whether the items matching the header
            // buttons appear.
            bibliotecaMenuContent(
                !nomesCites, onSeccio, scope, biblioteca, menuPrincipalEstat,
                filtreEstat, menuVistaEstat, menuOrdreEstat, menuGrupEstat,
                carpetesEstat, sincroEstat, quantEstat
            )
        }
        DropdownMenu(
            expanded = menuOrdreObert(menuOrdreEstat),
            onDismissRequest = remember { { menuOrdreEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            // The current order is shown in orange. Choosing one saves it through canvia and
            // closes this menu.
            Ordre.entries.forEach { ordre ->
                DropdownMenuItem(
                    text = {
                        Text(
                            ordre.nom,
                            color = if (ordre == readBiblio(filtreEstat).ordre) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(ordre) { { seleccionarOrdre(ordre, filtreEstat, menuOrdreEstat) } }
                )
            }
        }
        DropdownMenu(
            expanded = menuVistaObert(menuVistaEstat),
            onDismissRequest = remember { { menuVistaEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            // Same pattern as the order menu, plus each view's icon. The new view switches between
            // grid and list on the next recomposition.
            Vista.entries.forEach { vista ->
                DropdownMenuItem(
                    text = {
                        Text(
                            vista.nom,
                            color = if (vista == readBiblio(filtreEstat).vista) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(vista) { { seleccionaVista(vista, filtreEstat, menuVistaEstat) } },
                    leadingIcon = { Icon(vista.icona, contentDescription = null) }
                )
            }
        }
        DropdownMenu(
            expanded = menuGrupObert(menuGrupEstat),
            onDismissRequest = remember { { menuGrupEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            Grup.entries.forEach { grup ->
                DropdownMenuItem(
                    text = {
                        Text(
                            grup.nom,
                            color = if (grup == readBiblio(filtreEstat).grup) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(grup) { { seleccionaGrup(grup, filtreEstat, menuGrupEstat) } }
                )
            }
        }
    }
}

/**
 * Starts a reload in the screen's scope and returns at once. The work is cancelled if the screen
 * leaves composition.
 */
private fun launchBibliotecaLoad(scope: CoroutineScope, biblioteca: Biblioteca) {
    scope.launch { recarregaBiblioteca(biblioteca) }
}

/**
 * Same launch as launchBibliotecaLoad, used by the "Torna a cercar llibres" menu item.
 */
private fun launchBibliotecaRefresh(scope: CoroutineScope, biblioteca: Biblioteca) {
    scope.launch { recarregaBiblioteca(biblioteca) }
}

/**
 * Content of the main options menu. connected gates the free books, view, order and rescan items.
 * Every Op closes this menu before its action, so an item that opens a sub-menu swaps one
 * drop-down for another.
 */
@Composable
private fun ColumnScope.bibliotecaMenuContent(
    connected: Boolean,
    onSeccio: (Seccio) -> Unit,
    scope: CoroutineScope,
    biblioteca: Biblioteca,
    menuState: MutableState<Boolean>,
    prefsState: MutableState<PrefsBiblio>,
    vistaMenuState: MutableState<Boolean>,
    ordreMenuState: MutableState<Boolean>,
    grupMenuState: MutableState<Boolean>,
    carpetesMenuState: MutableState<Boolean>,
    sincroMenuState: MutableState<Boolean>,
    infoState: MutableState<Boolean>,
) {
    if (connected) {
        Op(menuState, "Llibres gratuïts", Icons.Default.CloudDownload) {
            onSeccio(Seccio.GRATUITS)
        }
        // The label shows the current view in lower case and updates whenever the preferences
        // change.
        Op(
            menuState,
            "Vista: ${readBiblio(prefsState).vista.nom.lowercase()}",
            readBiblio(prefsState).vista.icona,
        ) {
            setVistaMenu(vistaMenuState, true)
        }
        Op(menuState, "Ordena: ${readBiblio(prefsState).ordre.nom.lowercase()}", Icons.Default.Sort) {
            setOrdreMenu(ordreMenuState, true)
        }
    }
    // The label is the current grouping's own name, not a fixed text.
    Op(menuState, readBiblio(prefsState).grup.nom, Icons.Default.Workspaces) {
        setGrupMenu(grupMenuState, true)
    }
    Op(menuState, "Estadístiques", Icons.Default.BarChart) { onSeccio(Seccio.ESTADISTIQUES) }
    Op(menuState, "Diccionari", Icons.Default.Translate) { onSeccio(Seccio.DICCIONARI) }
    Op(menuState, "Llibres duplicats", Icons.Default.ContentCopy) { onSeccio(Seccio.DUPLICATS) }
    Op(menuState, "Carpetes", Icons.Default.Folder) { setCarpetesMenu(carpetesMenuState, true) }
    Op(menuState, "Còpia i sincronització", Icons.Default.Sync) {
        setSincronitzacioMenu(sincroMenuState, true)
    }
    if (connected) {
        Op(menuState, "Torna a cercar llibres", Icons.Default.Refresh) {
            launchBibliotecaRefresh(scope, biblioteca)
        }
    }
    Op(menuState, "Quant a Lectura", Icons.Default.Info) { setInfoVisible(infoState, true) }
}

// Menu item that closes the menu before running its action.
@Composable
private fun Op(state: MutableState<Boolean>, text: String, vector: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        onClick = {
            setMenuOpen(state, false)
            onClick()
        },
        leadingIcon = { Icon(imageVector = vector, contentDescription = null) },
    )
}

/**
 * copy keeps the view and grouping unchanged. The new preferences are stored through canvia before
 * the menu closes.
 */
private fun seleccionarOrdre(
    ordre: Ordre,
    prefsState: MutableState<PrefsBiblio>,
    ordreMenuState: MutableState<Boolean>,
) {
    canvia(prefsState, readBiblio(prefsState).copy(ordre = ordre))
    setOrdreMenu(ordreMenuState, false)
}

/**
 * Replaces only the view, stores it and closes the view menu.
 */
private fun seleccionaVista(vista: Vista, st: MutableState<PrefsBiblio>, obert: MutableState<Boolean>) {
    canvia(st, readBiblio(st).copy(vista = vista)); setVistaMenu(obert, false)
}

/**
 * Replaces only the grouping, stores it and closes the group menu. agrupats is recomputed from the
 * new key.
 */
private fun seleccionaGrup(grup: Grup, st: MutableState<PrefsBiblio>, obert: MutableState<Boolean>) {
    canvia(st, readBiblio(st).copy(grup = grup)); setGrupMenu(obert, false)
}

// Selecting the active format again clears the filter
private fun togglaFormat(f: Format, st: MutableState<Format?>) {
    // For example, with EPUB active, choosing EPUB gives null and choosing PDF gives PDF.
    setFormat(st, if (formatSeleccionat(st) == f) null else f)
}

/**
 * The same toggle applied to a nullable text, such as a collection name: the same value clears it,
 * and any other value replaces it.
 */
private fun togglaText(s: String, st: MutableState<String?>) {
    val actual = textCerca(st)
    setText(st, if (actual == s) null else s)
}

/**
 * Closes the flag first, then starts the reload in the background.
 */
private fun refresca(scope: CoroutineScope, obertFiltre: MutableState<Boolean>, bib: Biblioteca) {
    setObertFiltre(obertFiltre, false)
    scope.launch { recarregaBiblioteca(bib) }
}

/**
 * The selection is cleared before the callback, in the same order as the card's open action in
 * BibliotecaPantalla.
 */
private fun seleccionaLlibre(onClick: (Llibre) -> Unit, seleccionat: MutableState<Llibre?>, llibre: Llibre) {
    setLlibreSeleccionat(seleccionat, null)
    onClick(llibre)
}

/**
 * The grid body. The optional continue strip and its heading span the full width, each group's
 * heading spans the full width under the key "g" plus its label, and the books are keyed by group
 * label plus path. proteinit is the thumbnail flag from the screen.
 */
private fun LazyGridScope.gridContent(
    mostraCapcalera: Boolean, llibres: List<Llibre>, grups: List<Pair<String?, List<Llibre>>>,
    biblioteca: Biblioteca, onClick: (Llibre) -> Unit, onLongClick: (Llibre) -> Unit,
    proteinit: Boolean,
    progMap: Map<String, Progres>
) {
    if (mostraCapcalera) {
        item(span = { GridItemSpan(maxLineSpan) }) { Continua(llibres, biblioteca, onClick, onLongClick) }
        item(span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletonsBibliotecaPantalla.seccioBibliotecaGraella)
    }
    grups.forEach { (etiqueta, ll) ->
        if (etiqueta != null) item(span = { GridItemSpan(maxLineSpan) }, key = "g$etiqueta") { Seccio("$etiqueta · ${ll.size}") }
        // Prefixing the key with the group label keeps keys unique when one book appears in
        // several collection groups. An ungrouped list uses an empty prefix.
        items(ll.size, key = BibliotecaPantallaClau({ "${etiqueta ?: ""}${it.cami}" }, ll), contentType = BibliotecaPantallaTipusContingut(BibliotecaPantallaSenseClau, ll)) {
            ItemContent(ll, proteinit, onClick, progMap, onLongClick)(this, it)
        }
    }
}

/**
 * The list version of gridContent. Headings and keys are the same, but there are no spans, and
 * each row also receives the preferences state.
 */
private fun LazyListScope.listContent(
    mostraCapcalera: Boolean, llibres: List<Llibre>, grups: List<Pair<String?, List<Llibre>>>,
    biblioteca: Biblioteca, onClick: (Llibre) -> Unit, onLongClick: (Llibre) -> Unit,
    progMap: Map<String, Progres>,
    prefs: MutableState<PrefsBiblio>
) {
    if (mostraCapcalera) {
        item { Continua(llibres, biblioteca, onClick, onLongClick) }
        item(content = ComposableSingletonsBibliotecaPantalla.seccioBibliotecaLlista)
    }
    grups.forEach { (etiqueta, ll) ->
        if (etiqueta != null) item(key = "g$etiqueta") { Seccio("$etiqueta · ${ll.size}") }
        items(ll.size, key = BibliotecaPantallaClau({ "${etiqueta ?: ""}${it.cami}" }, ll), contentType = BibliotecaPantallaTipusContingut(BibliotecaPantallaSenseClau, ll)) {
            BibliotecaPantallaItemFila(ll, progMap, onClick, onLongClick, prefs)(this, it)
        }
    }
}

/**
 * A rounded chip: orange when active, otherwise the UI background colour.
 */
@Composable
private fun Xip(text: String, actiu: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = actiu, onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        shape = RoundedCornerShape(16.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Xoriguer.ui, labelColor = Xoriguer.txt,
            selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Xoriguer.fons
        )
    )
}

/** Section heading: upper-case orange label with wide letter spacing. */
@Composable
internal fun Seccio(text: String) = Text(
    text.uppercase(), color = Xoriguer.taronja, fontSize = 12.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
    modifier = Modifier.padding(top = 4.dp),
)

/**
 * A horizontal strip of fixed 140dp tiles. The progress comes from biblioteca.progres, not from
 * the screen's map.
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
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // keyed by the book's path
            items(llibres, key = { "c" + it.cami }) { llibre ->
                Column(Modifier.width(140.dp)) {
                    CasellaLlibre(llibre, biblioteca.progres[llibre.cami]?.percent, obre, premut)
                }
            }
        }
    }
}

/**
 * A book tile: a tap opens the book, a long press calls premut. A null or zero percent leaves the
 * bar as an empty track.
 */
@Composable
internal fun CasellaLlibre(
    llibre: Llibre, percent: Float?,
    obre: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
    premut: (cat.xoriguer.lectura.dades.Llibre) -> Unit,
) {
    Column(
        Modifier.combinedClickable(
            onClick = { obre(llibre) },
            onLongClick = { premut(llibre) },
        ),
    ) {
        Portada(llibre, Modifier.fillMaxWidth())
        BarraProgres(percent)
        Text(
            llibre.titol, color = Xoriguer.txt, fontSize = 13.sp, maxLines = 2,
            overflow = TextOverflow.Ellipsis, lineHeight = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        llibre.autor?.let {
            Text(
                it, color = Xoriguer.mut, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Fila de la biblioteca: portada, títol, línia secundària, barra de progrés i botó d'acció. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FilaLlibre(
    llibre: Llibre,
    f: Float?,
    onObrir: (Llibre) -> Unit,
    onFerBiblioteca: (Llibre) -> Unit,
) {
    // The click lambdas are remembered with the book and the callback as keys, so they are rebuilt
    // only when one of them changes.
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
        Column(modifier = Modifier.weight(1f)) {
            Text(
                llibre.titol,
                color = Xoriguer.txt,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Joins the author and the series, for example "Autor · Sèrie". With only one of them
            // it shows that one alone, and with neither it falls back to the file name.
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
                // The percentage is truncated, not rounded. For example, f = 0.456 shows "45 %".
                // With no progress, the part is left out.
                if (f != null) append(" · ${(f * 100).toInt()} %")
            }
            Text(formatLinia, color = Xoriguer.mut, fontSize = 11.sp)
            BarraProgres(f)
        }
        IconButton(onClick = remember(llibre, onFerBiblioteca) { { onFerBiblioteca(llibre) } }) {
        }
    }
}

/**
 * A compact row: a fixed 48dp format column keeps the titles aligned, and the title takes the
 * remaining width. The author is capped at 160dp, and the percentage is truncated, for example
 * 0.999 shows "99 %".
 */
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
        Text(
            text = llibre.titol, modifier = Modifier.weight(1f),
            color = Xoriguer.txt, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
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
    // The track is always drawn. The orange fill appears only for a percent above 0 and is clamped
    // to 0..1, so 1.3 fills the whole bar. Null, zero or a negative value leaves only the track.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 5.dp)
            .height(3.dp)
            .background(Xoriguer.ui2, RoundedCornerShape(2.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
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
    // Uses decimal units with truncation. For example, 2_345_678 gives 2_345_678 / 100_000 = 23,
    // then 23 / 10.0 = "2.3 MB". Likewise, 999_999 gives "999 KB" and 999 gives "999 B".
    b >= 1_000_000 -> "${b / 100_000 / 10.0} MB"
    b >= 1_000 -> "${b / 1_000} KB"
    else -> "$b B"
}

/** La portada del llibre com a pintor; sense portada llegible, un rectangle del color de la interfície. */
@Composable
private fun rememberCobertaLlibre(llibre: Llibre): Painter = remember(llibre.cami, llibre.portada) {
    // Decoding runs only when the path or the cover value changes. An exception while decoding
    // falls back to the colour painter, just as a missing cover does.
    llibre.portada?.let { runCatching { BitmapPainter(it.decodeToImageBitmap()) }.getOrNull() } ?: ColorPainter(Xoriguer.ui)
}

/** Coberta amb nom del llibre. */
@Composable
private fun PosterLlibre(llibre: Llibre, modifier: Modifier = Modifier) {
    // Books marked as read are drawn at 60% opacity, with the name struck through, greyed and not
    // bold.
    Column(modifier) {
        Image(
            painter = rememberCobertaLlibre(llibre),
            contentDescription = llibre.nomNet,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (llibre.llegit) 0.6f else 1f)
                .border(1.dp, Xoriguer.txt.copy(alpha = 0.7f))
        )
        Text(
            text = llibre.nomNet,
            color = if (llibre.llegit) Xoriguer.mutLlegit else Xoriguer.txt,
            textDecoration = if (llibre.llegit) TextDecoration.LineThrough else null,
            fontWeight = if (llibre.llegit) FontWeight.Normal else FontWeight.Bold,
            fontSize = 12.sp,
            lineHeight = 14.sp,
        )
    }
}

@Composable
private fun Buit(missatge: String, boto: String? = null, accio: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(Res.drawable.logo), null, Modifier.size(220.dp))
        Spacer(Modifier.height(16.dp))
        Text(missatge, color = Xoriguer.mut, textAlign = TextAlign.Center, fontFamily = FontFamily.Serif)
        if (boto != null) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = accio,
                colors = ButtonDefaults.buttonColors(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons)
            ) { Text(boto, fontWeight = FontWeight.Bold) }
        }
    }
}

// Dialog that lists the library's book folders and lets the user remove them.
@Composable
private fun DialegCarpetes(biblioteca: Biblioteca, tanca: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Both "Fet" and dismissing outside call tanca, and the screen then rescans. The other button
    // picks a folder in the dialog's own scope, and its label depends on whether the platform can
    // choose folders.
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { TextButton(onClick = tanca) { Text("Fet") } },
        dismissButton = {
            TextButton(onClick = { scope.launch { triaCarpetaAfegeix(biblioteca) } }) {
                Text(if (Plataforma.carpetesDisponible) "Escull carpeta" else "Com afegir carpetes?")
            }
        },
        title = { Text("Carpetes amb llibres") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The list is read from biblioteca.carpetes on each recomposition, so a removed
                // folder disappears as soon as the library updates that list.
                if (biblioteca.carpetes.isEmpty()) {
                    Text("Encara no n'hi ha cap.", color = Xoriguer.mut)
                }
                biblioteca.carpetes.forEach { nom ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Folder, null, Modifier.size(18.dp), tint = Xoriguer.taronja)
                        Spacer(Modifier.width(8.dp))
                        Text(nom, Modifier.weight(1f),
                             fontSize = 13.sp, maxLines = 2,
                             overflow = TextOverflow.Ellipsis)
                        // Removal happens at once. The books from that folder are rescanned only
                        // when the dialog closes.
                        IconButton(onClick = { biblioteca.treuCarpeta(nom) }) {
                            Icon(Icons.Default.Close, "Treu")
                        }
                    }
                }
                // The downloads folder is shown apart because it is not part of
                // biblioteca.carpetes and can't be removed here.
                Text(
                    "També es miren sempre els llibres baixats: ${Plataforma.carpetaBaixades()}",
                    color = Xoriguer.mut, fontSize = 11.sp
                )
            }
        },
        containerColor = Xoriguer.ui,
    )
}

// Lògica del diàleg de carpetes: torna a carregar la biblioteca en segon pla.
private fun CoroutineScope.dialegCarpetesCarrega(biblioteca: Biblioteca) {
    // Launches the scan in the receiver scope and returns without waiting for it.
    launch {
        biblioteca.escaneja()
    }
}
