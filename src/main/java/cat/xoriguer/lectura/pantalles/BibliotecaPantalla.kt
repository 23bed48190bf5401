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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.VersioNova
import cat.xoriguer.lectura.tema.Xoriguer

import kotlinx.coroutines.launch

/**
 * Library screen: it filters, sorts and groups the books, and shows them as a grid or a list. Each
 * menu and dialog has its own flag, so several can be open at once.
 */
@Composable
fun BibliotecaPantalla(bib: Biblioteca, ves: (Seccio) -> Unit, obre: (Llibre) -> Unit) {
    val scope = rememberCoroutineScope()

    var cerca by remember { mutableStateOf("") }
    var mostrarCerca by remember { mutableStateOf(false) }
    var filtre by remember { mutableStateOf<Format?>(null) }
    var filtreColleccio by remember { mutableStateOf<String?>(null) }
    var llegint by remember { mutableStateOf(false) }
    // Loaded once, when the screen enters composition. Menu choices below replace it with a copy.
    var prefs by remember { mutableStateOf(PrefsBiblio.carrega()) }
    var mostraOpcions by remember { mutableStateOf(false) }
    var mostraOrdenacio by remember { mutableStateOf(false) }
    var mostraFiltres by remember { mutableStateOf(false) }
    var mostraCarpetes by remember { mutableStateOf(false) }
    var mostraSincronitzacio by remember { mutableStateOf(false) }
    var llibreSeleccionat by remember { mutableStateOf<Llibre?>(null) }
    var mostraQuant by remember { mutableStateOf(false) }
    var novaVersio by remember { mutableStateOf<VersioNova?>(null) }
    LaunchedEffect(Unit) {
        // Any failure of the update check is swallowed, so no notice appears. A version equal to
        // the ignored one is dropped too.
        novaVersio = runCatching { Actualitzacions.comprova() }.getOrNull()?.takeIf { it.versio != Actualitzacions.ignorada }
    }
    // Maps compare by content, so the remember blocks below recompute only when some progress
    // entry changes.
    val progressos = bib.progres.toMap()

    val format = filtre
    val certa = llegint
    val ordre = prefs.ordre
    val colleccions = bib.colleccions
    val col = filtreColleccio
    // Plain locals are used as keys so the block recomputes whenever any filter, the order or the
    // data changes.
    val filtrats = remember(bib.llibres, cerca, format, col, certa, ordre, progressos, colleccions) {
        val query = cerca.trim().lowercase()
        val enColleccio = col?.let { colleccions[it].orEmpty() }
        bib.llibres.asSequence()
            .filter { format == null || it.format == format }
            .filter { enColleccio == null || enColleccio.contains(it.cami) }
            .filter { !certa || (progressos[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .filter {
                query.isEmpty() ||
                    it.titol.lowercase().contains(query) ||
                    it.autor?.lowercase()?.contains(query) == true ||
                    it.nomFitxer.lowercase().contains(query) ||
                    it.serie?.lowercase()?.contains(query) == true
            }.let { seq ->
                when (ordre) {
                    // Books never opened get 0 and sort last. Ties are ordered by modification
                    // time, newest first.
                    Ordre.RECENTS -> seq.sortedWith(compareByDescending<Llibre> { progressos[it.cami]?.darreraLectura ?: 0L }.thenByDescending { it.modificat })
                    Ordre.TITOL -> seq.sortedBy { it.titol.lowercase() }
                    // A missing author becomes U+FFFF, so those books sort after every named
                    // author.
                    Ordre.AUTOR -> seq.sortedBy { (it.autor ?: "\uFFFF").lowercase() }
                    Ordre.AFEGITS -> seq.sortedByDescending { it.modificat }
                    Ordre.MIDA -> seq.sortedByDescending { it.mida }
                }.toList()
            }
    }
    val grup = prefs.grup
    val agrupats = remember(filtrats, grup, colleccions) {
        when (grup) {
            Grup.CAP -> listOf(null to filtrats)
            Grup.AUTOR -> filtrats.groupBy { it.autor ?: "Autor desconegut" }.toSortedMap(compareBy { it.lowercase() }).toList()
            // The placeholder is compared as U+FFFF, so the books without a series form the last
            // group.
            Grup.SERIE -> filtrats.groupBy { it.serie ?: "Sense sèrie" }.toSortedMap(compareBy { if (it == "Sense sèrie") "\uFFFF" else it.lowercase() }).toList()
            // This grouping is not sorted. Groups keep the order in which each format first
            // appears in the sorted list.
            Grup.FORMAT -> filtrats.groupBy { it.format.etiqueta }.toList()
            // Agrupa pel nom de la carpeta que conté el fitxer
            Grup.CARPETA -> filtrats.groupBy { it.cami.substringBeforeLast('/').substringBeforeLast('\\').substringAfterLast('/').substringAfterLast('\\') }
                .toSortedMap(compareBy { it.lowercase() }).toList()
            // Agrupa per les col·leccions que l'usuari ha definit; els que no en tenen van a part
            Grup.COLLECCIO -> {
                // A book in several collections appears under each of them. Collections with no
                // matching book are omitted.
                val perCol = bib.colleccions.map { (nom, membres) -> nom to filtrats.filter { membres.contains(it.cami) } }
                    .filter { it.second.isNotEmpty() }
                // Books that belong to no collection are gathered into a trailing group, which is
                // shown only if it is non-empty.
                val sense = filtrats.filter { llibre -> bib.colleccions.values.none { it.contains(llibre.cami) } }
                perCol + listOf("Sense col·lecció" to sense).filter { it.second.isNotEmpty() }
            }
        }
    }
    // Built from the whole library, ignoring search and filters. It keeps the 10 most recently
    // read, and the shelf shows 6 of them.
    val enCurs = remember(bib.llibres, progressos) {
        bib.llibres
            .filter { (progressos[it.cami]?.percent ?: 0f) in 0.001f..0.98f }
            .sortedByDescending { progressos[it.cami]?.darreraLectura ?: 0L }
            .take(10)
    }
    // Only formats present in the library get a chip. They are listed in the enum's declaration
    // order.
    val formats = remember(bib.llibres) { bib.llibres.map { it.format }.distinct().sortedBy { it.ordinal } }

    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        BoxWithConstraints {
        // Below 600dp the title shrinks from 22sp to 18sp so it fits with five icons.
        val estret = maxWidth < 600.dp
        val menuCapcalera = remember { mutableStateOf(false) }
        Capcalera {
            Text("Biblioteca", Modifier.weight(1f), color = Color.White, fontSize = if (estret) 18.sp else 22.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            // Hiding the search field also clears the query, so no invisible filter stays active.
            IconButton({ mostrarCerca = !mostrarCerca; if (!mostrarCerca) cerca = "" }) { Icon(Icons.Default.Search, "Cerca", tint = Color.White) }
            Box {
                IconButton({ mostraOrdenacio = true }) { Icon(Icons.AutoMirrored.Filled.Sort, "Ordena", tint = Color.White) }
                DropdownMenu(mostraOrdenacio, { mostraOrdenacio = false }) {
                    Ordre.entries.forEach { o ->
                        DropdownMenuItem({ Text(o.name) }, { prefs = prefs.copy(ordre = o); mostraOrdenacio = false })
                    }
                }
            }
            Box {
                IconButton({ mostraFiltres = true }) { Icon(Icons.Default.FilterList, "Agrupa", tint = Color.White) }
                DropdownMenu(mostraFiltres, { mostraFiltres = false }) {
                    Grup.entries.forEach { g ->
                        DropdownMenuItem({ Text(g.name) }, { prefs = prefs.copy(grup = g); mostraFiltres = false })
                    }
                }
            }
            Box {
                IconButton({ mostraOpcions = true }) { Icon(Icons.Default.GridView, "Vista", tint = Color.White) }
                DropdownMenu(mostraOpcions, { mostraOpcions = false }) {
                    Vista.entries.forEach { v ->
                        DropdownMenuItem({ Text(v.name) }, { prefs = prefs.copy(vista = v); mostraOpcions = false })
                    }
                }
            }
            Box {
                IconButton({ menuCapcalera.value = true }) { Icon(Icons.Default.MoreVert, "Més", tint = Color.White) }
                DropdownMenu(menuCapcalera.value, { menuCapcalera.value = false }) {
                    DropdownMenuItem({ Text("Carpetes") }, { menuCapcalera.value = false; mostraCarpetes = true })
                    DropdownMenuItem({ Text("Sincronització") }, { menuCapcalera.value = false; mostraSincronitzacio = true })
                    // Runs in the screen's scope, so the scan is cancelled if the screen leaves
                    // composition.
                    DropdownMenuItem({ Text("Torna a cercar llibres") }, { menuCapcalera.value = false; scope.launch { bib.escaneja() } })
                    DropdownMenuItem({ Text("Llibres gratuïts") }, { menuCapcalera.value = false; ves(Seccio.GRATUITS) })
                    DropdownMenuItem({ Text("Quant a") }, { menuCapcalera.value = false; mostraQuant = true })
                }
            }
        }
        } // BoxWithConstraints
        // Barra de progrés mentre es cerquen llibres
        if (bib.escanejant) LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp), color = Xoriguer.taronja, trackColor = Xoriguer.fons)
        // Avís que hi ha una versió nova
        val nova = novaVersio
        // Dismissing the notice only clears this screen's state. A new composition checks again.
        if (nova != null) AvisVersioNova(nova) { novaVersio = null }
        if (mostrarCerca) OutlinedTextField(cerca, { v -> cerca = v }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), placeholder = { Text("Escriu el que busques…") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true, colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Xoriguer.taronja, cursorColor = Xoriguer.taronja))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clears the format, reading and collection filters but not the search text.
            Xip("Tots (${bib.llibres.size})", filtre == null && !llegint && filtreColleccio == null) { filtre = null; llegint = false; filtreColleccio = null }
            // Combined with the other filters, and only books matching all of them remain.
            Xip("Llegint", llegint) { llegint = !llegint }
            // Cada col·lecció és un xip propi
            bib.colleccions.keys.forEach { nom ->
                val etiqueta = "📚 $nom"
                val seleccionat = filtreColleccio == nom
                // A second click on a selected collection keeps it selected. Only "Tots" clears
                // it.
                Xip(etiqueta, seleccionat) { filtreColleccio = nom }
            }
            formats.forEach { f -> Xip(f.etiqueta, filtre == f) { filtre = f } }
        }
        when {
            // Checked before the empty list, so a missing permission is not reported as "no books
            // found".
            !Plataforma.tePermisFitxers() -> Buit("Per trobar els llibres del dispositiu cal el permís d'accés als fitxers.", "Dona permís") { Plataforma.demanaPermisFitxers() }
            bib.llibres.isEmpty() -> if (bib.escanejant) Buit("Cercant llibres…") else Buit("No s'ha trobat cap llibre a les carpetes.\nAfegeix-ne una, o baixa'n de gratuïts.", "Llibres gratuïts") { ves(Seccio.GRATUITS) }
            else -> {
                // Order and grouping do not count as filters. Only search text or a filter hides
                // the shelf.
                val capRecerca = cerca.isBlank() && filtre == null && !llegint && filtreColleccio == null
                val veureContinuar = capRecerca && enCurs.isNotEmpty()
                // Remembered so the same lambda instance is passed to every item on every
                // recomposition.
                val sel = remember { { llibre: Llibre -> llibreSeleccionat = llibre }}
                // Quadrícula i miniatures comparteixen graella (només canvia l'adaptatiu).
                val llista = prefs.vista
                when (llista) {
                    Vista.QUADRICULA, Vista.MINIATURES -> {
                        val minis = llista == Vista.MINIATURES
                        // Adaptive columns come from (width + spacing) / (min + spacing). With
                        // 376dp inside the padding, that gives 388/130 = 2 columns of covers, or
                        // 384/86 = 4 miniatures.
                        LazyVerticalGrid(GridCells.Adaptive(if (minis) 78.dp else 118.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(if (minis) 8.dp else 16.dp), horizontalArrangement = Arrangement.spacedBy(if (minis) 8.dp else 12.dp)) {
                            if (veureContinuar) {
                                // Spans the whole row so the shelf is never split across grid
                                // cells.
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    Column {
                                        Text("Continuar llegint", color = Xoriguer.tinta, fontWeight = FontWeight.Bold)
                                        EstanteriHoritzontal(enCurs.take(6), bib, obre, sel, true)
                                    }
                                }
                            }
                            // With grouping CAP there is a single null-named group, so no header
                            // is emitted.
                            agrupats.forEach { (grup, llistaG) ->
                                if (grup != null) item(span = { GridItemSpan(maxLineSpan) }) { CapSerie(grup) }
                                items(llistaG) { llibre ->
                                    USpinePremLlarga(llibre, { obre(llibre) }, sel, minis, progressos[llibre.cami])
                                }
                            }
                        }
                    }
                    Vista.COMPLETA, Vista.BREU -> {
                        val breu = prefs.vista == Vista.BREU
                        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(if (breu) 2.dp else 10.dp)) {
                            if (veureContinuar) {
                                item {
                                    Column {
                                        Text("Continuar llegint", color = Xoriguer.tinta, fontWeight = FontWeight.Bold)
                                        EstanteriHoritzontal(enCurs.take(6), bib, obre, sel, false)
                                    }
                                }
                            }
                            agrupats.forEach { (grup, llistaG) ->
                                if (grup != null) item {
                                    CapSerie(grup)
                                }
                                items(llistaG) { llibre ->
                                    LLibreFila(llibre, { obre(llibre) }, sel, progressos[llibre.cami], prefs.vista)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Closing the folders dialog always starts a new scan, whether or not the folders changed.
    if (mostraCarpetes) DialegCarpetes(bib) {
        mostraCarpetes = false
        scope.launch { bib.escaneja() }
    }
    if (mostraSincronitzacio) DialegSincronitzacio(bib) { mostraSincronitzacio = false }
    // Diàleg «Quant a»
    if (mostraQuant) DialegQuantA({ mostraQuant = false }, { novaVersio = it })
    // Fitxa del llibre seleccionat
    llibreSeleccionat?.let {
        // The selection is cleared before opening, so the sheet is gone when the reader appears.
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
 * Filter chip that is filled orange when selected.
 */
@Composable
private fun Xip(etiqueta: String, seleccionat: Boolean, onClick: () -> Unit) {
    // Xips taronja plens quan estan seleccionats.
    FilterChip(seleccionat, onClick, { Text(etiqueta) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Color.White, labelColor = Xoriguer.tinta))
}

/**
 * Full-screen empty state, with an optional action button.
 */
@Composable
private fun Buit(missatge: String, boto: String? = null, onClick: (() -> Unit)? = null) {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Icon(Icons.Default.AutoStories, null, Modifier.size(72.dp), tint = Xoriguer.bordeu)
        Spacer(Modifier.height(12.dp))
        Text(
            missatge,
            color = Xoriguer.tinta,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 32.dp),
        )
        // The button appears only when both its label and its action are given.
        if (boto != null && onClick != null) {
            Spacer(Modifier.height(12.dp))
            FilledTonalButton(onClick) { Text(boto) }
        }
    }
}
