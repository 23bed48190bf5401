/*
 * Browses free-book sources. carrega is the one loading path: it raises the loading flag, clears
 * the error and, in a coroutine, fetches an OPDS link or a search page, then either replaces the
 * shown page or appends the next page's entries. GratuitsPantalla owns the shared state: the
 * selected source, the query, the current page, the stack of followed OPDS links and the download
 * states. It hands the same MutableState objects to every carrega call, to the Enter-key handler
 * and to the row builder. FilaCataleg draws one entry, loads its cover in the background and picks
 * a download, read or progress control from the entry's download state.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.GestorEnrere
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.PaginaCataleg
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Carrega una pàgina de la font: la cerca [q], l'enllaç OPDS [navegar] o, amb [seguent], la pàgina
 * següent, que s'afegeix a la que ja es veu.
 */
internal fun carrega(
    scope: CoroutineScope,
    carregant: MutableState<Boolean>,
    error: MutableState<String?>,
    font: MutableState<FontLlibres?>,
    pagina: MutableState<PaginaCataleg?>,
    q: String,
    navegar: String? = null,
    seguent: String? = null,
) {
    // With no source selected, nothing loads and the flags stay as they were.
    val f = font.value ?: return
    carregant.value = true
    error.value = null
    scope.launch {
        // navegar takes priority: when it is given, the query and seguent are ignored and the page
        // comes from that OPDS link.
        runCatching { if (navegar != null) Cataleg.opds(navegar) else Cataleg.cerca(f, q, seguent) }
            .onSuccess { p ->
                val anterior = pagina.value
                // Entries are appended only when seguent is given and a page is already shown. For
                // example, 20 shown entries plus 20 new ones make 40, while the title and the next
                // link come from the new page, so "Carrega més" then moves one page further.
                pagina.value = if (seguent != null && anterior != null) p.copy(entrades = anterior.entrades + p.entrades) else p
            }
            .onFailure { error.value = "No s'ha pogut carregar (${it.message ?: "error de connexió"})." }
        // This runs after both success and failure, so the progress bar always clears.
        carregant.value = false
    }
}

/** Llibres gratuïts: tria una font, cerca, segueix els enllaços OPDS, baixa i llegeix. */
@Composable
fun GratuitsPantalla(bib: Biblioteca, obre: (Llibre) -> Unit, enrere: () -> Unit) {
    val scope = rememberCoroutineScope()
    // User-added catalogues are read once and kept here; every change is also written back with
    // desaMeus.
    var meus by remember { mutableStateOf(Cataleg.meus()) }
    // The screen starts on the first default source, with no page loaded.
    val font = remember { mutableStateOf<FontLlibres?>(FontLlibres.predeterminades.first()) }
    val cerca = remember { mutableStateOf("") }
    val pagina = remember { mutableStateOf<PaginaCataleg?>(null) }
    val carregant = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Enllaços OPDS seguits, del primer al darrer.
    val pila = remember { mutableStateOf<List<String>>(emptyList()) }
    // A state map, so a change to one entry's download state recomposes the rows that read it.
    val baixades = remember { mutableStateMapOf<String, EstatBaixada>() }
    var afegint by remember { mutableStateOf(false) }

    // Enrere dins de la navegació OPDS: torna a la pàgina anterior, o a la de la font.
    GestorEnrere(pila.value.isNotEmpty()) {
        // Pops the last followed link and reloads the one before it. When the stack becomes empty,
        // navegar is null, so carrega runs a search of the source with the current query instead.
        // The handler is active only while the stack holds links.
        pila.value = pila.value.dropLast(1)
        carrega(scope, carregant, error, font, pagina, cerca.value, navegar = pila.value.lastOrNull())
    }
    // Switching source drops the link stack, the page and the error, so nothing from the previous
    // source stays on screen.
    fun tria(f: FontLlibres) {
        font.value = f
        pila.value = emptyList()
        pagina.value = null
        error.value = null
        // Els catàlegs OPDS es mostren en triar-los; les altres fonts esperen una cerca.
        if (f is FontLlibres.Opds) carrega(scope, carregant, error, font, pagina, "")
    }

    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        // The back button leaves the screen; it does not step back through OPDS pages as the back
        // gesture does.
        Capcalera { IconButton(enrere, content = ComposableSingletonsGratuitsPantalla.iconaEnrere) }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (FontLlibres.predeterminades + meus).forEach { f ->
                FilterChip(font.value == f, { tria(f) }, { Text(f.nom, fontSize = 13.sp) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = Xoriguer.ui, labelColor = Xoriguer.txt,
                        selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Xoriguer.fons))
            }
            // This chip is never shown selected; it only opens the add-catalogue dialog.
            FilterChip(false, { afegint = true }, ComposableSingletonsGratuitsPantalla.textCatalegOpds,
                leadingIcon = ComposableSingletonsGratuitsPantalla.iconaAfegeix)
        }
        // The description of the selected source is shown under the chips.
        font.value?.let { Text(it.descripcio, Modifier.padding(horizontal = 16.dp), color = Xoriguer.mut, fontSize = 12.sp) }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Enter-key handler receives the same state objects as the search button.
            OutlinedTextField(cerca.value, { cerca.value = it },
                Modifier.weight(1f).onPreviewKeyEvent(GratuitsPantallaEnterKey(pila, cerca, scope, carregant, error, font, pagina)),
                leadingIcon = ComposableSingletonsGratuitsPantalla.iconaCerca, singleLine = true)
            Spacer(Modifier.width(8.dp))
            // A new search first empties the link stack, so the back gesture does not return into
            // earlier OPDS pages.
            Button({ pila.value = emptyList(); carrega(scope, carregant, error, font, pagina, cerca.value) },
                content = ComposableSingletonsGratuitsPantalla.textCerca)
        }
        (font.value as? FontLlibres.Wikisource)?.let { w ->
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a suggestion fills the field and searches for it at once.
                w.suggeriments.forEach { s ->
                    Text(s, Modifier.clickable { cerca.value = s; carrega(scope, carregant, error, font, pagina, s) }
                        .background(Xoriguer.ui).padding(horizontal = 10.dp, vertical = 4.dp), color = Xoriguer.txt, fontSize = 12.sp)
                }
            }
        }
        (font.value as? FontLlibres.Opds)?.let { o ->
            TextButton({ meus = meus - o; Cataleg.desaMeus(meus); tria(FontLlibres.predeterminades.first()) },
                content = ComposableSingletonsGratuitsPantalla.textTreuCataleg)
        }
        // The progress bar shows while carrega runs.
        if (carregant.value) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Xoriguer.taronja)
        // The load error is shown above the results.
        error.value?.let { Text(it, Modifier.padding(16.dp), color = Xoriguer.taronja) }
        val pag = pagina.value
        // The page title appears only when the loaded page has one.
        pag?.titol?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = Xoriguer.crema, fontWeight = FontWeight.Bold) }
        val entrades = pag?.entrades.orEmpty()
        // The row content builder is made once per composition from the shared state and used for
        // every item.
        val fila = GratuitsPantallaFilaItem(entrades, scope, bib, obre, baixades, pila, carregant, error, font, pagina)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The key is the download link, or else the navigation link, or else the title. If
            // that still gives null, the position index is used.
            items(entrades.size, GratuitsPantallaKeyAt({ it.baixada ?: it.navega ?: it.titol }, entrades).let { k -> { i: Int -> k(i) ?: i } },
                GratuitsPantallaContentType(GratuitsPantallaDefaultKey, entrades)) { with(fila) { Item(it) } }
            // "Sense resultats" shows only once a page has loaded with no entries. Before any
            // load, pag is null and the list shows only the notice.
            if (pag != null && entrades.isEmpty()) item(content = ComposableSingletonsGratuitsPantalla.senseResultats)
            pag?.seguent?.let { seg ->
                item {
                    // The button is disabled while loading, so a second tap cannot append the same
                    // page twice.
                    TextButton({ carrega(scope, carregant, error, font, pagina, cerca.value, seguent = seg) }, enabled = !carregant.value,
                        content = ComposableSingletonsGratuitsPantalla.textCarregaMes)
                }
            }
            // The public-domain notice is always the last item.
            item(content = ComposableSingletonsGratuitsPantalla.avisDominiPublic)
        }
    }

    // The fields are remembered inside this branch, so they start empty each time the dialog opens
    // again.
    if (afegint) {
        var nom by remember { mutableStateOf("") }
        var adreca by remember { mutableStateOf("") }
        // Confirming is enabled only when the trimmed address starts with "http", which also
        // admits https addresses.
        AlertDialog(
            onDismissRequest = { afegint = false },
            confirmButton = {
                TextButton({
                    // With a blank name, the catalogue is named after its trimmed address.
                    val nou = FontLlibres.Opds(nom.trim().ifEmpty { adreca.trim() }, adreca.trim())
                    // The new catalogue is saved before tria, and tria selects it and loads it
                    // straight away because it is an OPDS source.
                    meus = meus + nou
                    Cataleg.desaMeus(meus)
                    afegint = false
                    tria(nou)
                }, enabled = adreca.trim().startsWith("http"), content = ComposableSingletonsGratuitsPantalla.textAfegeix)
            },
            dismissButton = { TextButton({ afegint = false }, content = ComposableSingletonsGratuitsPantalla.textCancella) },
            title = ComposableSingletonsGratuitsPantalla.titolAfegeixCataleg,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This field holds the catalogue's display name and may be left blank.
                    OutlinedTextField(nom, { nom = it }, label = ComposableSingletonsGratuitsPantalla.etiquetaNom, singleLine = true)
                    // This field holds the catalogue address, which the confirm button checks.
                    OutlinedTextField(adreca, { adreca = it }, label = ComposableSingletonsGratuitsPantalla.etiquetaAdreca, singleLine = true)
                }
            },
            containerColor = Xoriguer.ui,
        )
    }
}

/** Una obra del catàleg: portada, títol, autor i resum; baixa-la, llegir-la o seguir-ne l'enllaç. */
@Composable
fun FilaCataleg(
    entrada: EntradaCataleg,
    baixada: EstatBaixada?,
    baixar: () -> Unit,
    obre: (Llibre) -> Unit,
    navega: () -> Unit,
) {
    // The cover load is keyed on its URL. A failed download or decode leaves null, so no image and
    // no spacer are drawn.
    val portada by produceState<ImageBitmap?>(null, entrada.portada) {
        value = entrada.portada?.let { runCatching { Plataforma.descarrega(it).decodeToImageBitmap() }.getOrNull() }
    }
    // The row is clickable only when the entry has a navigation link.
    Row(Modifier.fillMaxWidth().background(Xoriguer.ui)
        .then(if (entrada.navega != null) Modifier.clickable(onClick = navega) else Modifier).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        portada?.let { Image(it, null, Modifier.size(48.dp, 72.dp)); Spacer(Modifier.width(10.dp)) }
        Column(Modifier.weight(1f)) {
            Text(entrada.titol, color = Xoriguer.crema, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            entrada.autor?.let { Text(it, color = Xoriguer.txt, fontSize = 13.sp, maxLines = 1) }
            entrada.resum?.let { Text(it, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis) }
            // A failed download shows its message under the entry text.
            if (baixada is EstatBaixada.Error) Text(baixada.missatge, color = Xoriguer.taronja, fontSize = 12.sp)
        }
        // A control appears only for entries with a download link. Baixant shows a spinner and Fet
        // opens the downloaded book. Anything else, including no state or Error, shows the
        // download button, so a failed download can be retried.
        if (entrada.baixada != null) when (baixada) {
            EstatBaixada.Baixant -> CircularProgressIndicator(Modifier.size(24.dp), color = Xoriguer.taronja)
            is EstatBaixada.Fet -> Button({ obre(baixada.llibre) }, content = ComposableSingletonsGratuitsPantalla.textLlegeix)
            else -> IconButton(baixar, content = ComposableSingletonsGratuitsPantalla.iconaBaixa)
        }
    }
}
