/*
 * Shows a book for reading, either as reflowed text blocks or as PDF page images, one page at a
 * time or as a continuous scrolling list, with overlays for voice reading, bookmarks, quotes,
 * search, chapters and settings. LectorPantalla loads the book off the main thread into an Estat
 * and then picks a Navegacio: a NavLlista over the lazy list in continuous mode, or the NavPagines
 * that the paged views hand back through a callback. That navigation is the hub of the screen.
 * Taps, keys, volume keys, the position bar, the index and the search all move it, and its
 * position is mirrored into posicio and saved to the Biblioteca once it has been still for 400 ms.
 * State lives in remembered MutableState holders, and the holders themselves are passed to
 * top-level helpers such as toca and escoltaVolum, so those helpers read and write the current
 * values at call time. Settings are immutable Ajustos copies: each panel change replaces the whole
 * object and saves it with desa.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.LectorVeu
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.ControlTecles
import kotlinx.coroutines.CoroutineScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.TextButton
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import cat.xoriguer.lectura.tema.TemaLectura
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import kotlin.ranges.coerceAtMost
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import cat.xoriguer.lectura.FitxerTrobat
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Capitol
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.runtime.State
import kotlin.time.Clock
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.foundation.layout.navigationBars

/** Memòria cau de les famílies de lletra (les amb fitxer s'han de construir una vegada). */
private val fontsCarregades = mutableMapOf<String, FontFamily?>()

/** Retorna la família de lletra (silenciosament, a la serif si la pròpia no hi és). */
internal fun familiaDe(font: String): FontFamily = when (font) {
    "serif" -> FontFamily.Serif
    "sans" -> FontFamily.SansSerif
    "mono" -> FontFamily.Monospace
    else -> fontsCarregades.getOrPut(font) { Plataforma.font(font) } ?: FontFamily.Serif
}

/** Lector d'un llibre: obre, mostra, posa marcadors i recorda allà on era. */
@Composable
fun LectorPantalla(llibre: Llibre, bib: Biblioteca, anarA: Int? = null, tanca: () -> Unit) {
    // Coroutines launched from this scope (page turns, jumps) are cancelled when the screen leaves
    // composition, so a jump still running at that moment is dropped rather than left to act on a
    // dead list.
    val scope = rememberCoroutineScope()
    // Ajustos.carrega() runs once per screen instance. The holder is kept apart from the delegated
    // var so toca and escoltaVolum can be handed the holder and see later changes.
    val ajustosEstat = remember { mutableStateOf(Ajustos.carrega()) }
    var ajustos by ajustosEstat
    // Whether the top bar and the position bar are shown. toca flips it, and opening the voice,
    // search or a jump hides it.
    val controlsEstat = remember { mutableStateOf(false) }
    var controls by controlsEstat
    // Visibility flags for the settings, index and PDF thumbnail sheets. The top bar's buttons set
    // them to true, and each sheet's dismiss callback sets its own flag back to false.
    val mostraAjustosEstat = remember { mutableStateOf(false) }
    var mostraAjustos by mostraAjustosEstat
    val mostraIndexEstat = remember { mutableStateOf(false) }
    var mostraIndex by mostraIndexEstat
    val mostraMiniaturesEstat = remember { mutableStateOf(false) }
    var mostraMiniatures by mostraMiniaturesEstat
    // Bloc seleccionat per citar i, si n'hi ha, la cita que s'hi edita.
    var seleccio by remember { mutableStateOf<Pair<Int, Int?>?>(null) }
    // Word handed to the dictionary dialog; any non-null value opens DialegDiccionari until the
    // dialog clears it.
    var paraula by remember { mutableStateOf<String?>(null) }
    // The search panel reads textCerca as its starting query, so reopening the search shows the
    // last query confirmed with a hit.
    val mostraCercaEstat = remember { mutableStateOf(false) }
    var mostraCerca by mostraCercaEstat
    var textCerca by remember { mutableStateOf("") }
    // The chosen search hit. While it is set, marques adds it to its block as an orange quote, so
    // it stays highlighted after the panel closes.
    var troballa by remember { mutableStateOf<Troballa?>(null) }
    // Saved progress for this path, read only on the first composition; progress written later by
    // this screen does not change it.
    val prog = remember { bib.progres[llibre.cami] }

    // Posició inicial: si marquem (anarA) hi anem; si no, l'última. Un desplaçament
    // negatiu guarda l'element dins la pàgina; un de positiu, els píxels de la llista.
    val posicioEstat = remember {
        // The pair is (block or page index, offset within that page). Worked example: a saved
        // desplacament of -3 gives -(-3) - 1 = 2, a positive or zero desplacament gives 0, and an
        // explicit anarA always starts at offset 0.
        mutableStateOf(
            if (anarA != null) anarA to 0
            else (prog?.posicio ?: 0) to (prog?.let { if (it.desplacament < 0) -it.desplacament - 1 else 0 } ?: 0)
        )
    }
    // Kept in step with nav.perDesar() by the saving flow below, and used as the starting point of
    // the paged views and as the fallback block before nav exists.
    val posicio by posicioEstat
    // Pixel offset for the lazy list, used only when resuming saved progress whose desplacament is
    // positive. For example, 250 starts the list 250 px into item posicio.first; anarA or a
    // negative value gives 0.
    val itemOffsetPx = remember {
        if (anarA == null && prog != null) prog.desplacament.takeIf { it > 0 } ?: 0
        else 0
    }
    // Starts as Carregant and is replaced once by whatever EstatLlibre(llibre)() returns. Keying
    // on the path restarts the load if the screen is reused for another file.
    val estat by produceState<Estat>(Estat.Carregant, llibre.cami) {
        // Loading runs on Dispatchers.Default so parsing a large book does not block the UI
        // thread.
        value = withContext(Dispatchers.Default) { EstatLlibre(llibre)() }
    }
    // A stable local copy so the DisposableEffect captures exactly the state it was created for.
    val estatActual = estat
    // When estat changes or the screen leaves, the PDF document belonging to the previous state is
    // closed with tanca. For text states the cast gives null and nothing is closed.
    DisposableEffect(estatActual) { onDispose { (estatActual as? Estat.Pdf)?.doc?.tanca() } }

    // Number of navigable units: text blocks for text, pages for a PDF, and 0 while loading or on
    // error, which makes nav null below.
    val nPagines = when (val e = estat) {
        is Estat.Text -> e.c.blocs.size
        is Estat.Pdf -> e.doc.pagines
        else -> 0
    }
    val textEst = estat as? Estat.Text
    val esPdf = estat is Estat.Pdf
    val perPagines = ajustos.pagines

    // The initial index and offset are used only when the state is first created, so later changes
    // to posicio do not scroll this list; moving it is left to NavLlista.
    val estatLazy = rememberLazyListState(posicio.first, itemOffsetPx)
    // Màquina "per pàgines": la crea el marc de pàgines quan ja sap la mida.
    var paginador by remember { mutableStateOf<NavPagines?>(null) }
    // Rebuilt when the count or kind changes. This happens at least once, when loading finishes
    // and nPagines goes from 0 to the real count.
    val navLlista = remember(estatLazy, nPagines, esPdf) { NavLlista(estatLazy, nPagines, esPdf) }
    // In page mode this is paginador, which stays null until the paged view reports its
    // NavPagines, so controls and saving wait for that first report after a mode switch.
    val nav: Navegacio? = if (nPagines == 0) null else if (perPagines) paginador else navLlista

    // Filtered again on every recomposition, but remember compares keys with equals, so a fresh
    // list with the same annotations reuses the cached marques.
    val anotacionsLlibre = bib.anotacions.totes.filter { it.cami == llibre.cami }
    // Cites de cada bloc, retallades al tros que hi cau, més la troballa de la cerca.
    val marques = remember(anotacionsLlibre, troballa, textEst) {
        // blocs is null for a PDF, so mapNotNull drops every quote there and only a search hit
        // could produce an entry.
        val blocs = textEst?.c?.blocs
        // A quote running from bloc to blocFi is split into one piece per block, using the range
        // that trosA gives for that block's length; fi becomes exclusive. For example, a quote
        // over blocks 3..5 whose part in block 4 is 10..19 yields a piece with bloc 4, inici 10,
        // fi 20, blocFi 4.
        val perBloc = anotacionsLlibre.filter { it.tipus == TipusAnotacio.CITA }
            .flatMap { a ->
                (a.bloc..a.blocFi).mapNotNull { b ->
                    blocs?.getOrNull(b)?.text?.let { t -> a.trosA(b, t.length) }
                        ?.let { r -> a.copy(bloc = b, inici = r.first, fi = r.last + 1, blocFi = b) }
                }
            }
            .groupBy { it.bloc }
        // Local copy so the nullable state can be smart-cast.
        val t = troballa
        if (t != null) {
            // A synthetic quote with id "cerca" that exists only in this map and is never stored,
            // coloured TARONJA so the hit looks like a highlight.
            val cerca = Anotacio(
                "cerca", llibre.cami, "", null, TipusAnotacio.CITA, t.bloc, t.ini, t.fi,
                "", "", ColorCita.TARONJA, 0L, 0f
            )
            // Map plus a pair replaces only that block's entry: its existing quotes followed by
            // the search hit. Every other block keeps its list.
            perBloc + (t.bloc to (perBloc[t.bloc] ?: emptyList()) + cerca)
        } else perBloc
    }
    // Current block from the navigation, or the starting position while nav is still null.
    val blocActual = nav?.blocActual ?: posicio.first
    // The bookmark on the current block, if any; it picks the filled icon and is what
    // commutaMarcador removes.
    val marcador = anotacionsLlibre.firstOrNull { it.tipus == TipusAnotacio.MARCADOR && it.bloc == blocActual }

    // One voice reader per text content, rebuilt when textEst changes; PDFs get none, so every
    // voice control is hidden for them.
    val veu = remember(textEst) {
        textEst?.let { LectorVeu(it.c.blocs, it.idioma, llibre.titol) }
    }
    // Time of the last user activity in epoch ms, written by toca and by page changes and read by
    // the statistics loop.
    val ultimaActivitatEstat = remember { mutableLongStateOf(araMs()) }
    var ultimaActivitat by ultimaActivitatEstat

    // Each press launches its own coroutine in the screen scope; with nav null nothing happens.
    fun endavant() { scope.launch { nav?.seguent() } }
    fun enrere() { scope.launch { nav?.anterior() } }

    // Toc sobre el text: els costats passen pàgina (en mode pàgines sense fletxes, o en continu amb
    // «Passa pantalla tocant els costats»); al centre, mostra o amaga els controls.
    // The page views keep the first toca they get, so it reads the navigation through a state
    // that always holds the current one.
    val navActual by rememberUpdatedState(nav)
    // botonera is true only in page mode without arrows. The state holders rather than their
    // values are passed, so a tap reads the settings and menu flag as they are at tap time.
    fun toca(x: Float) = toca(ajustos.pagines && !ajustos.fletxes, ultimaActivitatEstat, ajustosEstat, controlsEstat, scope, navActual, x)

    // Estadístiques de lectura: cada 15 s sumem temps al llibre si hi ha hagut activitat
    // en els darrers 3 minuts o si la veu està llegint.
    val veuActual by rememberUpdatedState(veu)
    // Keyed on Unit, so the loop lives as long as the screen and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            // 180000 ms is three minutes of inactivity. Past that, time is counted only while the
            // voice reads. For example, with the last activity 200 s ago and the voice stopped,
            // nothing is added.
            if (araMs() - ultimaActivitat >= 180_000) {
                if (veuActual?.actiu == true) bib.estadistiques.afegeixTemps(llibre.cami, 15)
            } else {
                // Active within the last three minutes, so the 15 s that just passed are credited
                // to this book.
                bib.estadistiques.afegeixTemps(llibre.cami, 15)
            }
        }
    }
    // Last page number seen, so that the first report after opening is not counted as a page turn.
    var paginaAnterior by remember { mutableStateOf<Int?>(null) }
    // Reruns each time the current page number changes, and also when nav appears or disappears.
    LaunchedEffect(nav?.actual) {
        if (nav != null) {
            val actual = nav.actual
            val anterior = paginaAnterior
            paginaAnterior = actual
            // Only a real change counts. For example, null to 7 just stores 7, while 7 to 8 marks
            // activity and, in page mode, adds one page to the statistics. Continuous scrolling
            // only refreshes the activity time.
            if (anterior != null && anterior != actual) {
                ultimaActivitat = araMs()
                if (perPagines) bib.estadistiques.afegeixPagina()
            }
        }
    }
    // Stops the voice when the reader is replaced or the screen leaves, so speech does not outlive
    // the text it reads.
    DisposableEffect(veu) { onDispose { veu?.atura() } }

    // Mantenim actualitzada la velocitat de la veu si l'usuari la mou en viu.
    LaunchedEffect(ajustos.velocitatVeu, veu) { veu?.velocitat = ajustos.velocitatVeu }
    // La lectura segueix cada bloc que la veu diu (només en canviar).
    LaunchedEffect(veu?.index, veu?.actiu, nav) {
        // PDFs have no voice, so there is nothing to follow.
        if (veu == null) return@LaunchedEffect
        // Only while the voice is active: the view is moved to the block being spoken each time
        // the spoken index changes.
        if (veu.actiu && nav != null) nav.segueix(veu.index)
    }

    // Escriptura de la posició, amb anti-rebot (no escrivim a cada píxel).
    LaunchedEffect(nav) {
        // Nothing is saved until a navigation exists. A new nav (mode switch, loaded document)
        // restarts the flow with the new source.
        if (nav == null) return@LaunchedEffect
        // posicio is updated at once on every distinct change, converted as the initial position
        // is. The write to the library only happens after 400 ms without further movement.
        snapshotFlow { nav.perDesar() }.distinctUntilChanged()
            .onEach(PosicioLambda(posicioEstat)::invoke)
            .debounce(400)
            .collect(DesaProgresCollector(bib, llibre, nav))
    }

    // Attached to the root Box so that this node can hold focus and receive key events.
    val requester = remember { FocusRequester() }
    // Demanem el focus cada cop que canvia l'estat del document.
    LaunchedEffect(estat) { runCatching { requester.requestFocus() } }
    // Amb l'opció de volum, les tecles de volum passen pàgina mentre la veu no llegeix.
    // Volume keys are left to the system while the voice is reading. On dispose the handler is
    // removed.
    DisposableEffect(nav, ajustos.volum, veu) { escoltaVolum(nav, ajustosEstat, veu, scope, this) }

    // The theme drives the background here and is passed on to the frames and PDF list.
    val tema = ajustos.tema
    // The chapter that contains blocActual, used as the heading of the paged text frame; null for
    // PDFs.
    val capitolActual = textEst?.c?.capitols?.let { capitolDe(it, blocActual) }

    // Key events only reach onPreviewKeyEvent when this node or a child has focus, which is why
    // focusRequester and focusable come before it.
    val modifier = Modifier.fillMaxSize().background(tema.fons)
        .focusRequester(requester).focusable().onPreviewKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Key-up events return false, so each key press is handled on its KeyDown only.
            when (ev.key) {
                // Right arrow, Page Down and Space move forward, and returning true consumes the
                // event so it does not scroll anything else.
                Key.DirectionRight, Key.PageDown, Key.Spacebar -> { endavant(); true }
                // Left arrow and Page Up move back.
                Key.DirectionLeft, Key.PageUp -> { enrere(); true }
                else -> false
            }
        }

    // The content fills the box, and the overlays declared after it are drawn on top, aligned to
    // the top and bottom edges.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        when (val e = estat) {
            // Spinner while EstatLlibre runs; errors show their message centred instead.
            Estat.Carregant ->
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Xoriguer.taronja)
            is Estat.Error ->
                Text(e.missatge, color = tema.text, textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp))
            is Estat.Text -> {
                // Page mode for text: MarcPagines draws the arrows and chapter around TextPaginat.
                // TextPaginat hands its NavPagines back through nav, and a long press there
                // selects a block together with a character position.
                if (perPagines) {
                    MarcPagines(nav, tema, ajustos.fletxes, capitolActual, ::enrere, ::endavant) {
                        TextPaginat(
                            e.c, ajustos, e.idioma, marques, veu?.takeIf { it.actiu }?.index, posicio,
                            nav = { paginador = it },
                            mantePremut = { bloc, caracter -> seleccio = bloc to caracter },
                            toca = ::toca,
                        )
                    }
                } else {
                    // Continuous text: a long press selects a whole block, with null meaning no
                    // quote is being edited yet.
                    TextLlibre(e.c, estatLazy, ajustos, marques, veu?.takeIf { it.actiu }?.index,
                        { seleccio = it to null }, ::toca)
                }
            }
            is Estat.Pdf -> {
                if (perPagines) {
                    // PDFs have no chapters, so the paged frame gets no heading.
                    MarcPagines(nav, tema, ajustos.fletxes, null, ::enrere, ::endavant) {
                        // The paged PDF opens at posicio.first, the page restored from progress or
                        // from anarA.
                        DocumentPaginat(e.doc, ajustos, posicio.first, nav = { paginador = it }, toca = ::toca)
                    }
                } else {
                    // Continuous PDF shares estatLazy with NavLlista, so the position bar and
                    // saving work the same as for text.
                    PdfLlibre(e.doc, estatLazy, tema, ::toca)
                }
            }
        }

        // Controls superiors, visibles en tocar
        AnimatedVisibility(visible = controls, modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()) {
            // Built only once nav exists. The state holders let the bar open sheets and hide
            // itself, and the last lambda reorders the arguments for commutaMarcador.
            if (nav != null) CapcaleraLector(
                tanca, textEst, veu, blocActual, nPagines, marcador, bib, llibre, nav, esPdf,
                mostraCercaEstat, controlsEstat, mostraMiniaturesEstat, mostraIndexEstat, mostraAjustosEstat,
                ::commutaVeu,
            ) { a, b, index, text, l, n -> b.commutaMarcador(a, index, text, l, n) }
        }

        // Bottom overlays stack in this column, with the voice player above the position bar.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // El reproductor de veu es mostra mentre llegeix o amb els controls visibles.
            if (veu != null && (veu.actiu || controls)) {
                // A speed change is stored and saved at once; the new ajustos also reaches
                // veu.velocitat through the effect keyed on velocitatVeu.
                ReproductorVeu(veu, ajustos) { ajustos = it; it.desa() }
            }
            // The position bar is shown only with the controls and a navigation to drive.
            AnimatedVisibility(visible = controls && nav != null, enter = fadeIn(), exit = fadeOut()) {
                if (nav != null) BarraPosicio(nav)
            }
        }
    }

    // The font list is remembered only while the sheet stays in composition, so closing and
    // reopening it lists the folder again.
    if (mostraAjustos) {
        // Els tipus de lletra de l'usuari: els .ttf i .otf de la carpeta de fonts.
        val fonts = remember { Plataforma.llistaFitxers(Plataforma.carpetaFonts(), 1)
            .filter { it.nom.substringAfterLast('.').lowercase() in setOf("ttf", "otf") } }
        // esPdf is passed as compacte, which hides the text-only options; each change replaces
        // ajustos and saves it.
        PanellAjustos(ajustos, esPdf, fonts, { ajustos = it; it.desa() }) { mostraAjustos = false }
    }
    // PDFs get an empty chapter list. A jump launches vesABloc on whichever navigation is current.
    if (mostraIndex) {
        PanellIndex(textEst?.c?.capitols ?: emptyList(), anotacionsLlibre, blocActual,
            { bloc -> nav?.let { n -> scope.launch { n.vesABloc(bloc) } } }, bib.anotacions) { mostraIndex = false }
    }
    // Thumbnails exist only for PDFs; picking one jumps to that page.
    if (mostraMiniatures) {
        (estat as? Estat.Pdf)?.let { e ->
            PanellMiniatures(e.doc, blocActual,
                { pag -> nav?.let { n -> scope.launch { n.vesABloc(pag) } } }) { mostraMiniatures = false }
        }
    }
    // seleccio holds the selected block, plus the character position when the long press came from
    // the paged text.
    val blocSeleccio = seleccio?.first
    val blocSeleccionat = blocSeleccio?.let { textEst?.c?.blocs?.getOrNull(it) }
    // The quote panel opens only if the selected block exists in the loaded text.
    if (blocSeleccio != null && blocSeleccionat != null && textEst != null) {
        // The save callback stores nothing unless bloc, ini and fi are all present, and blocFi
        // defaults to bloc. Starting the voice is offered only when the platform voice is
        // available, and dismissing clears seleccio.
        PanellCita(
            textEst.c.blocs.map { it.text },
            blocSeleccio,
            anotacionsLlibre.filter { it.tipus == TipusAnotacio.CITA && blocSeleccio in it.bloc..it.blocFi },
            { bloc, ini, blocFi, fi, text, color, nota ->
                if (bloc != null && ini != null && fi != null) bib.desaCita(llibre, nPagines, bloc, ini, blocFi ?: bloc, fi, text, color, nota)
            },
            bib.anotacions::actualitza,
            bib.anotacions::esborra,
            { paraula = it },
            if (veu != null && Plataforma.veu.disponible) { { comencaVeu(veu, blocSeleccio) } } else null,
            seleccio?.second,
        ) { seleccio = null }
    }
    // Search works on text only; PDFs never open this panel.
    if (mostraCerca && textEst != null) {
        // Local copy of paginador. Page numbers for hits are offered only in page mode, where a
        // NavPagines can map a block and character to a page.
        val p = paginador
        PanellCerca(
            textEst.c, textEst.c.capitols,
            p?.let { pag -> { t: Troballa -> pag.numPagina(t.bloc, t.ini) } },
            textCerca,
            { t, q ->
                troballa = t
                // The query is kept for the next time the search opens.
                textCerca = q
                // Closing the search and the controls together leaves the highlighted hit visible.
                mostraCerca = false
                controls = false
                // Jumps to the block and character of the chosen match, which stays highlighted
                // through troballa.
                nav?.let { n -> scope.launch { VesABlocTroballa(n, t)() } }
            },
        ) { mostraCerca = false }
    }
    // The dictionary language falls back to "ca" when there is no text state.
    paraula?.let { p ->
        DialegDiccionari(p, textEst?.idioma ?: "ca", llibre.titol, bib.diccionari) { paraula = null }
    }
}

// Lectura i escriptura dels estats de la pantalla.
private fun readAjustos(state: androidx.compose.runtime.MutableState<Ajustos>) = state.value
/**
 * Reads the holder's current value at the moment of the call, not the value captured at
 * composition.
 */
private fun readBoolA(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Writing through the holder makes every composable that reads the same state recompose.
 */
private fun writeBoolA(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Same read-through-holder pattern as readBoolA, for another flag.
 */
private fun readBoolB(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Same write pattern as writeBoolA.
 */
private fun writeBoolB(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read of a flag through its holder.
 */
private fun readBoolC(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Write of a flag through its holder.
 */
private fun writeBoolC(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read of a flag through its holder.
 */
private fun readBoolD(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Write of a flag through its holder.
 */
private fun writeBoolD(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads a (position, offset) pair such as posicio.
 */
private fun readParell(state: androidx.compose.runtime.MutableState<Pair<Int, Int>>) = state.value
/**
 * Reads a text state such as a query.
 */
private fun readString(state: androidx.compose.runtime.MutableState<String>) = state.value
/**
 * Read of a flag through its holder.
 */
private fun readBoolE(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
/**
 * Write of a flag through its holder.
 */
private fun writeBoolE(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads another text state.
 */
private fun readString2(state: androidx.compose.runtime.MutableState<String>) = state.value
/**
 * Reads the current search hit, which may be null.
 */
private fun readTroballa(state: androidx.compose.runtime.MutableState<Troballa?>) = state.value
/**
 * Reads a (position, offset) pair; MarcPaginesText and MarcPaginesDocument take their start
 * position from it.
 */
private fun readParell2(state: androidx.compose.runtime.MutableState<Pair<Int, Int>>) = state.value
/**
 * Reads the paged navigation, null until a paged view reports one.
 */
private fun readNavPagines(state: androidx.compose.runtime.MutableState<NavPagines?>) = state.value
/**
 * Reads a MutableLongState through longValue, which avoids boxing.
 */
private fun readLong(state: androidx.compose.runtime.MutableLongState): Long = state.longValue

/**
 * Reads a nullable Int state.
 */
private fun readInt(state: androidx.compose.runtime.MutableState<Int?>) = state.value

/**
 * Launches the move in the given scope, so callers that are not suspend can turn the page; a null
 * navigation does nothing.
 */
private fun endavant(scope: CoroutineScope, navegacio: Navegacio?) {
    scope.launch {
        navegacio?.seguent()
    }
}

/**
 * Backward counterpart of endavant, with the same scope and null rules.
 */
private fun enrere(scope: CoroutineScope, navegacio: Navegacio?) {
    scope.launch {
        navegacio?.anterior()
    }
}

/**
 * Handles a tap whose x is a fraction of the view width. botonera enables the side zones,
 * tempsDarreraPagina receives the activity time and obertaMenu is the controls flag.
 */
internal fun toca(
    botonera: Boolean,
    tempsDarreraPagina: MutableLongState,
    ajustos: MutableState<Ajustos>,
    obertaMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    normalitzada: Float,
) {
    // Every tap counts as reading activity for the statistics loop.
    setLongValue(tempsDarreraPagina, araMs())
    // Side zones are active in page mode without arrows, or in continuous mode with passaPagina
    // on; in every other case the whole width toggles the menu.
    if (botonera || (readAjustos(ajustos).passaPagina && !readAjustos(ajustos).pagines)) {
        // El centre de la pantalla obre o tanca el menú; els costats passen pàgina.
        if (readBoolA(obertaMenu) || normalitzada in 0.3f..0.7f) {
            // With the menu open, any tap closes it first. Otherwise 0.3..0.7 is the centre, so x
            // = 0.5 opens the menu, 0.8 moves forward and 0.2 moves back. After the centre is
            // excluded, > 0.5 only matches values above 0.7.
            writeBoolA(obertaMenu, !readBoolA(obertaMenu))
        } else if (normalitzada > 0.5f) {
            endavant(scope, navegacio)
        } else {
            enrere(scope, navegacio)
        }
    } else {
        // Without side zones, the whole width toggles the menu.
        writeBoolA(obertaMenu, !readBoolA(obertaMenu))
    }
}

/**
 * Installs the volume-key handler in the shared ControlTecles.volum slot. The effect keys on nav,
 * volum and veu, so the handler is rebuilt whenever any of them changes.
 */
private fun escoltaVolum(
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    veu: LectorVeu?,
    scope: CoroutineScope,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // The handler returns whether it consumed the key: false leaves the key to the system, true
    // means the page was turned. A null handler means volume keys are not intercepted at all.
    ControlTecles.volum =
        if (readAjustos(ajustos).volum && navegacio != null) { cap_enrere: Boolean ->
            // Mentre la veu llegeix, les tecles de volum no passen pàgina.
            if (veu != null && veu.actiu) {
                false
            } else {
                // cap_enrere selects the direction: true goes back, false goes forward.
                if (cap_enrere) enrere(scope, navegacio) else endavant(scope, navegacio)
                true
            }
        } else {
            null
        }
    // VolumNullDispose is returned as the effect's dispose result.
    return VolumNullDispose()
}

@Composable
internal fun BoxScope.MarcPaginesText(
    estat: Estat.Text,
    dig: Map<Int, List<Anotacio>>,
    veu: LectorVeu?,
    esSegonaColumna: Boolean,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    paginaDiferida: MutableState<Pair<Int, Int>>,
    textosNavegables: MutableState<NavPagines?>,
    novaPosicio: MutableState<Pair<Int, Int>>,
    tempsDarreraPagina: MutableLongState,
    obertaMenu: MutableState<Boolean>,
) {
    // The text content to page through.
    val c: Contingut = estat.c
    // Remembered without keys so TextPaginat always gets the same callback instance. It stores the
    // reported paged navigation in the holder.
    val onNavegableNotificat = remember {
        { pagines: NavPagines? -> textosNavegables.value = pagines }
    }
    // Stores the two reported values as a pair, with a missing second value becoming 0.
    val onPosicioNotificada = remember {
        { posicio: Int, diferir: Int? -> novaPosicio.value = posicio to (diferir ?: 0) }
    }
    // Rebuilt only when the flag, scope or navigation changes. esSegonaColumna is passed to toca
    // as its botonera flag.
    val onToca = remember(esSegonaColumna, scope, navegacio) {
        { normalitzada: Float ->
            toca(esSegonaColumna, tempsDarreraPagina, ajustos, obertaMenu, scope, navegacio, normalitzada)
        }
    }
    // Arguments are positional: the second callback goes where the long-press callback sits, and
    // the voice index is passed only while the voice is active.
    TextPaginat(
        c,
        readAjustos(ajustos),
        estat.idioma,
        dig,
        // Línia que llegeix la veu, només mentre és activa.
        veu?.takeIf { it.actiu }?.index,
        readParell2(paginaDiferida),
        onNavegableNotificat,
        onPosicioNotificada,
        onToca,
    )
}

/**
 * Paged PDF counterpart of MarcPaginesText, with no annotations, voice or long press.
 */
@Composable
internal fun BoxScope.MarcPaginesDocument(
    estat: Estat.Pdf,
    esSegonaColumna: Boolean,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    paginaDiferida: MutableState<Pair<Int, Int>>,
    pdfNavegable: MutableState<NavPagines?>,
    tempsDarreraPagina: MutableLongState,
    obertaMenu: MutableState<Boolean>,
) {
    // The PDF to page through.
    val doc: DocumentPdf = estat.doc
    // Same stable callback pattern, storing the reported paged navigation in pdfNavegable.
    val onNavegableNotificat = remember {
        { pagines: NavPagines? -> pdfNavegable.value = pagines }
    }
    // Tap handler rebuilt only when its inputs change, with esSegonaColumna as botonera.
    val onToca = remember(esSegonaColumna, scope, navegacio) {
        { normalitzada: Float ->
            toca(esSegonaColumna, tempsDarreraPagina, ajustos, obertaMenu, scope, navegacio, normalitzada)
        }
    }
    // Only the page index of the pair is used as the starting page.
    DocumentPaginat(
        doc,
        readAjustos(ajustos),
        readParell2(paginaDiferida).first,
        onNavegableNotificat,
        onToca,
    )
}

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
    // The bar is 94% opaque, so the page stays faintly visible behind it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Xoriguer.capcalera.copy(alpha = 0.94f))
    ) {
        // Status-bar insets keep the buttons clear of the system bar.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Leaves the reader through the caller's tanca.
            IconButton(onClick = onTornar) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Enrere", tint = Xoriguer.crema)
            }
            // weight(1f) gives the title column all the width the buttons leave, and the title is
            // cut to one line with an ellipsis.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = llibre.titol,
                    color = Xoriguer.crema,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The author line is shown only when the book has one.
                llibre.autor?.let {
                    Text(text = it, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1)
                }
            }
            // Search is offered only for text content.
            if (text != null) {
                IconButton(onClick = { estatText.value = true }, content = LectorPantallaLambdas.searchIcon)
            }
            // Shown only when a reader exists and the platform voice is available; the icon turns
            // orange while speaking. The click passes the current block and the controls flag, so
            // commutaVeu can start there and hide the bar.
            if (veu != null && Plataforma.veu.disponible) {
                IconButton(onClick = { voiceClick(veu, pagina, estatVeu) }) {
                    Icon(
                        Icons.Default.Headphones,
                        contentDescription = "Llegeix en veu alta",
                        tint = if (veu.actiu) Xoriguer.taronja else Xoriguer.crema
                    )
                }
            }
            // nombre is the page or block count, so bookmark, index and settings buttons appear
            // only once something is loaded.
            if (nombre > 0) {
                IconButton(onClick = { bookmarkClick(anotacio, biblioteca, pagina, text, llibre, navegacio) }) {
                    Icon(
                        if (anotacio != null) Icons.Default.Bookmark else Icons.Default.BookmarkBorder,
                        contentDescription = "Marcador",
                        tint = if (anotacio != null) Xoriguer.taronja else Xoriguer.crema
                    )
                }
            }
            // teMenu is true for PDFs, where this button opens the thumbnails sheet.
            if (teMenu) {
                IconButton(onClick = { estatMenu.value = true }, content = LectorPantallaLambdas.gridIcon)
            }
            // Opens the index sheet with its chapters, bookmarks and quotes.
            if (nombre > 0) {
                IconButton(onClick = { estatNota.value = true }, content = LectorPantallaLambdas.listIcon)
            }
            // Opens the settings sheet.
            if (nombre > 0) {
                IconButton(onClick = { estatAltre.value = true }, content = LectorPantallaLambdas.textFieldsIcon)
            }
        }
        // Orange divider, 2 dp high, under the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(Xoriguer.taronja)
        )
    }
}

// Closes the menu and toggles voice playback, starting at the given page.
private fun commutaVeu(veu: LectorVeu, index: Int, menu: MutableState<Boolean>) {
    // Clearing the menu flag hides the top bar as soon as the voice button is pressed.
    menu.value = false
    // A reader that is speaking is paused; otherwise it starts at index, which callers pass as the
    // current block.
    if (veu.actiu) veu.pausa() else veu.comenca(index)
}

// Removes the existing bookmark, or adds one labelled with the start of the page's text.
private fun Biblioteca.commutaMarcador(
    anotacio: Anotacio?, index: Int, text: Estat.Text?, llibre: Llibre, navegacio: Navegacio?
) {
    // Example label: a 120-character block gives its first 90 characters, trailing spaces trimmed,
    // plus "…". Blocks of 90 characters or fewer are kept whole, and with no text (a PDF) the
    // label is "Pàgina n+1". percent stores the navigation fraction, or 0 without a navigation.
    if (anotacio != null) anotacions.esborra(anotacio)
    else anotacions.nova(llibre, TipusAnotacio.MARCADOR, index, 0, 0,
        text?.c?.blocs?.getOrNull(index)?.text
            ?.let { if (it.length > 90) it.take(90).trimEnd() + "…" else it } ?: "Pàgina ${index + 1}",
        percent = navegacio?.fraccio ?: 0f)
}

/**
 * Jumps from non-suspending code by launching vesABloc in the given scope.
 */
private fun Navegacio.ves(scope: CoroutineScope, pagina: Int) { scope.launch { vesABloc(pagina) } }

/**
 * Launches the same vesABloc jump as ves.
 */
private fun Navegacio.vesCanviCapitol(scope: CoroutineScope, pagina: Int) { scope.launch { vesABloc(pagina) } }

/**
 * Stores a quote. The end block arrives through the parameter named scroll and is passed last to
 * nova.
 */
private fun Biblioteca.desaCita(
    llibre: Llibre, total: Int, pagina: Int, inici: Int, scroll: Int, fi: Int,
    t: String, color: ColorCita, nota: String
) {
    // The percentage is pagina / (total - 1) with the divisor at least 1. For example, total 101
    // and pagina 50 give 0.5, and total 1 or 0 gives a divisor of 1.
    anotacions.nova(llibre, TipusAnotacio.CITA, pagina, inici, fi, t, color, nota,
        pagina.toFloat() / (total - 1).coerceAtLeast(1), scroll)
}

/**
 * A null index resumes at the reader's own current index.
 */
private fun comencaVeu(veu: LectorVeu, index: Int?) {
    veu.comenca(index ?: veu.index)
}

// Stores the chosen search hit, closes the search and menu, and navigates to it.
private fun obreTroballa(
    scope: CoroutineScope, troballa: MutableState<Troballa?>, consulta: MutableState<String>,
    cerca: MutableState<Boolean>, menu: MutableState<Boolean>, navegacio: Navegacio, t: Troballa, q: String
) {
    // The stored hit keeps its block highlighted through marques.
    troballa.value = t
    consulta.value = q
    cerca.value = false
    menu.value = false
    // Jumps to both the block and the character of the hit.
    scope.launch { navegacio.vesABloc(t.bloc, t.ini) }
}

/**
 * Floating voice bar: skip buttons, play and pause, a speed cycle button and, while speaking, a
 * stop button.
 */
@Composable
private fun ReproductorVeu(veu: LectorVeu, ajustos: Ajustos, canvia: (Ajustos) -> Unit) {
    Row(
        Modifier.padding(12.dp).fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(28.dp))
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative icon; the null description keeps it out of accessibility reading.
        Icon(Icons.Default.Headphones, null, tint = Xoriguer.taronja, modifier = Modifier.padding(start = 8.dp))
        // Skipping works only while speaking, since salta is disabled otherwise.
        IconButton(onClick = { veu.salta(-1) }, enabled = veu.actiu) { Icon(Icons.Default.FastRewind, null) }
        // Resumes from veu.index, so pause followed by play continues where the voice stopped.
        IconButton(onClick = { if (veu.actiu) veu.pausa() else veu.comenca(veu.index) }) {
            Icon(
                if (veu.actiu) Icons.Default.Pause else Icons.Default.PlayArrow,
                if (veu.actiu) "Pausa" else "Continua", tint = Xoriguer.crema
            )
        }
        // Forward counterpart of the rewind button.
        IconButton(onClick = { veu.salta(1) }, enabled = veu.actiu) { Icon(Icons.Default.FastForward, null) }
        // The spacer pushes the speed and stop buttons to the right edge.
        Spacer(Modifier.weight(1f))
        // Pressing advances to the next speed and wraps around. For example, 1.25 moves to 1.5, 2
        // wraps to 0.75, and a speed not in the list (indexOf gives -1) also lands on 0.75.
        val velocitats = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        // The label drops a trailing ".0", so 1.0 shows as "1×" while 1.25 shows as "1.25×".
        TextButton(onClick = {
            val pos = (velocitats.indexOf(ajustos.velocitatVeu) + 1) % velocitats.size
            canvia(ajustos.copy(velocitatVeu = velocitats[pos]))
        }) { Text("${ajustos.velocitatVeu}×".replace(".0×", "×"), color = Xoriguer.crema) }
        // Stop is offered only while the voice is active.
        if (veu.actiu) IconButton(onClick = { veu.atura() }) { Icon(Icons.Default.Stop, null) }
    }
}

/** Detecta tocs i pulsacions llargues: `toca` rep la coordenada x del toc i
 *  `mantePremut`, si n'hi ha, s'invoca en mantenir premut. */
internal fun Modifier.tocs(
    toca: (Float) -> Unit,
    mantePremut: (() -> Unit)? = null,
): Modifier = pointerInput(toca, mantePremut) {
    // pointerInput is keyed on both lambdas, so a new lambda instance restarts detection. With
    // mantePremut null, onLongPress is null and long presses are not detected. toca receives x in
    // pixels of this node.
    detectTapGestures(
        onLongPress = mantePremut?.let { fe -> { _: Offset -> fe() } },
        onTap = { offset -> toca(offset.x) },
    )
}

/** Mostra el contingut de text en una llista vertical; `toca` rep la posició
 *  horitzontal del toc com a fracció de l'amplada disponible. */
@Composable
private fun TextLlibre(
    c: Contingut,
    llista: LazyListState,
    a: Ajustos,
    cites: Map<Int, List<Anotacio>>,
    llegint: Int?,
    mantePremut: (Int) -> Unit,
    toca: (Float) -> Unit,
) {
    // The family is resolved again only when the font setting changes.
    val familia = remember(a.font) { familiaDe(a.font) }
    // Posició horitzontal de la pantalla dins l'arrel.
    val origenX = remember { mutableStateOf(0f) }
    // BoxWithConstraints exposes the available width, and onGloballyPositioned records where this
    // box starts in the root for the items.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { origenX.value = it.positionInRoot().x },
    ) {
        // Clamped to at least 1 px so the division cannot be by zero. For example, a tap at 540 px
        // on a 1080 px frame gives 0.5, the centre.
        val framePx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        // The 48 dp vertical padding leaves room under the overlay bars at the start and end of
        // the book.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .tocs(toca = { x -> toca(x / framePx) }),
            state = llista,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each block is drawn by the full item: title styles, colour, line height,
            // justification, the quotes and the block being read.
            items(c.blocs.size, contentType = TextLlibreTipus(c.blocs)) { index ->
                LectorPantallaTextLlibreItem(this, index, c.blocs, cites, a, a.mida * 44, llegint, toca, framePx,
                    mantePremut, origenX, familia)
            }
        }
    }
}

/** Mostra les pàgines del document PDF en una llista vertical; `toca` rep la
 *  posició horitzontal del toc com a fracció de l'amplada disponible. */
@Composable
private fun PdfLlibreSenzill(
    doc: DocumentPdf,
    llista: LazyListState,
    tema: TemaLectura,
    toca: (Float) -> Unit,
) {
    // The available width is in pixels, from the constraints.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // At least 1 px, so the tap fraction never divides by zero.
        val framePx = constraints.maxWidth.coerceAtLeast(1)
        // Page keys are their indices, so scrolling reuses each page's remembered render and zoom.
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .tocs(toca = { x -> toca(x / framePx.toFloat()) }),
            state = llista,
            contentPadding = androidx.compose.foundation.layout.PaddingValues(vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Pàgines verticals (amplada completa); key estable = índex.
            items(count = doc.pagines, key = { index -> index }) {
                // Display-cutout padding keeps pages out of notch areas.
                val margeRetall = Modifier.windowInsetsPadding(WindowInsets.displayCutout)
                // 96 px less than the frame width, and at least 1. For example, 1080 px gives 984
                // px.
                val amplada = (framePx - 2 * 48).coerceAtLeast(1)
                // maxima = 8 allows pinch zoom up to eight times.
                PaginaPdf(
                    pagina = it,
                    amplada = amplada,
                    document = doc,
                    fons = tema.fons,
                    maxima = 8f,
                    modifierTransicio = margeRetall,
                )
            }
        }
    }
}

// Builds the scrollable column of PDF page images for the reader.
@Composable
private fun PdfLlibre(
    pdf: DocumentPdf,
    state: LazyListState,
    lectura: TemaLectura,
    onSeek: (Float) -> Unit
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Render width in pixels, capped at 2400. For example, a 3000 px wide screen still renders
        // pages 2400 px wide.
        val maxPx = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtMost(2400)
        // Taps go through tocs; the pixel x is divided by the width, clamped to at least 1.
        LazyColumn(
            // The seek position is reported as a fraction of the available width
            modifier = Modifier.fillMaxSize().tocs(toca = { onSeek(it / constraints.maxWidth.coerceAtLeast(1)) }),
            state = state,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each page renders in its own produceState, keyed on index and width, so a new width
            // renders again.
            items(pdf.pagines) { index ->
                val img by produceState<ImageBitmap?>(initialValue = null, key1 = index, key2 = maxPx) {
                    PaginaLlibre(pdf, index, maxPx)(this)
                }
                // Local copy for smart-casting the delegated state.
                val bmp = img
                // Once rendered, the page's aspect ratio is taken from the bitmap itself.
                if (bmp != null) {
                    Image(
                        bitmap = bmp,
                        contentDescription = "Pàgina ${index + 1}",
                        modifier = Modifier.fillMaxWidth()
                            .aspectRatio(bmp.width / bmp.height.toFloat()),
                        contentScale = ContentScale.FillWidth
                    )
                } else {
                    // placeholder while loading, keeping A4 aspect
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(0.707f)
                            .background(lectura.suau.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) { Text("${index + 1}", color = lectura.suau) }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanellAjustos(
    ajustos: Ajustos,
    compacte: Boolean,
    fonts: List<FitxerTrobat>,
    onCanvi: (Ajustos) -> Unit,
    onTanca: () -> Unit,
) {
    // Dismissing the sheet calls onTanca, which clears mostraAjustos.
    ModalBottomSheet(onDismissRequest = onTanca) {
        // Each row scrolls vertically so long option lists fit on short screens.
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScrollSiCal(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // First choice: pages or continuous scrolling.
            Text("Com es llegeix", color = Xoriguer.mut, fontSize = 12.sp)
            // Exactly one of the two chips is active, since they test pagines and its negation.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {

                // Switching to pages keeps whatever efecte is stored.
                Opcio(
                    "Per pàgines", ajustos.pagines,
                    onClick = {
                        onCanvi(
                            ajustos.copy(pagines = true)
                        )
                    })
                // Switching to continuous scrolling also sets efecte to LLISCAR. Going back to
                // pages does not restore the earlier effect, so page mode then starts with LLISCAR
                // selected.
                Opcio(
                    "Desplaçament continu", !ajustos.pagines,
                    onClick = {
                        onCanvi(
                            ajustos.copy(
                                pagines = false,
                                efecte = Efecte.LLISCAR
                            )
                        )
                    }
                )
            }
            // Effect, arrow, volume and two-page options apply only in page mode.
            if (ajustos.pagines) {
                // Label for the page-turn effects.
                Text("Efecte en passar pàgina", color = Xoriguer.mut, fontSize = 12.sp)
                // Effects scroll sideways when they do not fit the width.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip per Efecte entry, labelled with its nom; the one equal to
                    // ajustos.efecte is highlighted.
                    Efecte.entries.forEach {
                        Opcio(
                            it.nom, ajustos.efecte == it,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(efecte = it)
                                )
                            }
                        )
                    }
                }
                // Page-mode toggles.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Turning arrows on also turns off the tap side zones, because the reader
                    // passes pagines && !fletxes to toca as botonera.
                    Opcio(
                        "Fletxes ‹ ›", ajustos.fletxes,
                        onClick = {
                            onCanvi(
                                ajustos.copy(fletxes = !ajustos.fletxes)
                            )
                        }
                    )
                    // Toggling rebuilds the volume handler, since the reader's effect is keyed on
                    // ajustos.volum.
                    Opcio(
                        "Botons de volum", ajustos.volum,
                        onClick = {
                            onCanvi(
                                ajustos.copy(volum = !ajustos.volum)
                            )
                        }
                    )
                    // Dues pàgines només fora del mode compacte.
                    if (!compacte) Opcio(
                        "Dues pàgines si cap", ajustos.duesPagines,
                        onClick = {
                            onCanvi(
                                ajustos.copy(
                                    duesPagines = !ajustos.duesPagines
                                )
                            )
                        }
                    )
                }
                // La tipografia de llibre només fora del mode compacte.
                if (!compacte) {
                    // Book typography options, shown only for text in page mode.
                    Text("Tipografia de llibre", color = Xoriguer.mut, fontSize = 12.sp)
                    // Sideways-scrolling row for the typography options.
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Toggles sagnat.
                        Opcio(
                            "Sagnat", ajustos.sagnat,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(sagnat = !ajustos.sagnat)
                                )
                            }
                        )
                        // El guionet només a Android.
                        if (Plataforma.nom == "Android") Opcio(
                            "Partir paraules (guionet)", ajustos.guionat,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(guionat = !ajustos.guionat)
                                )
                            }
                        )
                    }
                }
            }
            // En mode compacte el panell s'acaba aquí.
            if (compacte) return@Column
            // Themes are shown only for text, as the compact panel returned before this point.
            Text("Tema", color = Xoriguer.mut, fontSize = 12.sp)
            // One swatch per theme.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each swatch previews the theme's background and text colours with "Aa".
                TemaLectura.entries.forEach { t ->
                    Column(
                        Modifier.clickable { onCanvi(ajustos.copy(tema = t)) },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The selected theme gets a 3 dp orange ring; the others get a 1 dp
                        // neutral one.
                        Box(
                            Modifier
                                .size(44.dp)
                                .background(t.fons, CircleShape)
                                .border(
                                    if (t == ajustos.tema) 3.dp else 1.dp,
                                    if (t == ajustos.tema) Xoriguer.taronja else Xoriguer.ui3,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) { Text("Aa", color = t.text, fontFamily = FontFamily.Serif) }
                        // Theme name under its swatch.
                        Text(t.nom, color = Xoriguer.txt, fontSize = 11.sp)
                    }
                }
            }
            // Row holding the automatic-fit toggle.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Turning auto on does not reset mida, interlineat or marge; auto only changes
                // what the labels show and what the reader uses.
                Opcio(
                    "Ajust automàtic a la pantalla", ajustos.auto,
                    onClick = {
                        onCanvi(
                            ajustos.copy(auto = !ajustos.auto)
                        )
                    }
                )
            }
            // Shown only while auto is on.
            if (ajustos.auto) Text(
                "La lletra, els marges i l'interlineat s'ajusten sols a aquesta pantalla. " +
                        "Si en tocues un, es passa a ajust manual.", color = Xoriguer.mut, fontSize = 11.sp
            )
            // The label shows the whole part, so 17.8 reads "17". Moving the slider goes through
            // panellAjustosMida, which also turns auto off.
            Fila("Mida de la lletra", if (ajustos.auto) "auto" else "${ajustos.mida.toInt()}") {
                // Range 12 to 34.
                Slider(
                    ajustos.mida,
                    { panellAjustosMida(onCanvi, ajustos, it) },
                    valueRange = 12f..34f,
                    colors = colorsSlider()
                )
            }
            // The label is truncated to two decimals, so 1.456 gives 145 and then 1.45.
            Fila(
                "Interlineat",
                if (ajustos.auto) "auto" else "${(ajustos.interlineat * 100).toInt() / 100.0}"
            ) {
                // Range 1.1 to 2.2; moving it also turns auto off.
                Slider(
                    ajustos.interlineat,
                    { panellAjustosInterlineat(onCanvi, ajustos, it) },
                    valueRange = 1.1f..2.2f,
                    colors = colorsSlider()
                )
            }
            // The margin is a whole number, so the label reads "16", not "16.0".
            Fila("Marges", if (ajustos.auto) "auto" else "${ajustos.marge}") {
                // The slider works in floats, and panellAjustosMarge truncates each value back to
                // an Int.
                Slider(
                    ajustos.marge.toFloat(),
                    { panellAjustosMarge(onCanvi, ajustos, it) },
                    valueRange = 4f..64f,
                    colors = colorsSlider()
                )
            }
            // Built-in font keywords come first, followed by the user's own files.
            Text("Tipus de lletra", color = Xoriguer.mut, fontSize = 12.sp)
            // Sideways-scrolling row of font chips.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "serif", "sans" and "mono" are the keywords that familiaDe maps to the built-in
                // families.
                Opcio(
                    "Serif", ajustos.font == "serif", onClick = {
                        onCanvi(ajustos.copy(font = "serif"))
                    })
                // Sans keyword chip.
                Opcio(
                    "Sans", ajustos.font == "sans", onClick = {
                        onCanvi(ajustos.copy(font = "sans"))
                    })
                // Mono keyword chip.
                Opcio(
                    "Mono", ajustos.font == "mono", onClick = {
                        onCanvi(ajustos.copy(font = "mono"))
                    })
                // User fonts are labelled by file name without extension, and font stores the file
                // path, which familiaDe loads through Plataforma.font.
                fonts.forEach { f ->
                    val nom = f.nom.substringBeforeLast('.')
                    // A user font is active when ajustos.font equals its path.
                    Opcio(nom, ajustos.font == f.cami, onClick = {
                        onCanvi(ajustos.copy(font = f.cami))
                    })
                }
            }
            // The folder shown is the same one the reader lists when the panel opens.
            Text(
                "Els meus tipus de lletra: posa fitxers .ttf o .otf a «${Plataforma.carpetaFonts()}» " +
                        "i torna a obrir aquest panell.", color = Xoriguer.mut, fontSize = 11.sp
            )
            // Justification, and in continuous mode the side-tap option.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Toggles justificat.
                Opcio("Justificat", ajustos.justificat, onClick = {
                    onCanvi(ajustos.copy(justificat = !ajustos.justificat))
                })
                // Only offered in continuous mode; in page mode the side zones depend on fletxes
                // instead.
                if (!ajustos.pagines) Opcio(
                    "Passa pantalla tocant els costats", ajustos.passaPagina,
                    onClick = {
                        onCanvi(
                            ajustos.copy(passaPagina = !ajustos.passaPagina)
                        )
                    }
                )
            }
        }
    }
}

// Each helper passes a copy of Ajustos with one setting changed to onChange.
private fun panellAjustosOn(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(pagines = true)) }

/**
 * Switches to continuous mode without touching efecte.
 */
private fun panellAjustosOff(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(pagines = false)) }

/**
 * Selects the given page-turn effect.
 */
private fun panellAjustosEfecte(onChange: (Ajustos) -> Unit, ajustos: Ajustos, efecte: Efecte) { onChange(ajustos.copy(efecte = efecte)) }

/**
 * Toggles the arrows.
 */
private fun panellAjustosFletxes(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(fletxes = !ajustos.fletxes)) }

/**
 * Toggles the volume-key page turning.
 */
private fun panellAjustosVolum(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(volum = !ajustos.volum)) }

/**
 * Toggles two pages side by side.
 */
private fun panellAjustosDuesPagines(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(duesPagines = !ajustos.duesPagines)) }

/**
 * Toggles indentation.
 */
private fun panellAjustosSagnat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(sagnat = !ajustos.sagnat)) }

/**
 * Toggles hyphenation.
 */
private fun panellAjustosGuionat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(guionat = !ajustos.guionat)) }

/**
 * Selects the given theme.
 */
private fun panellAjustosTema(onChange: (Ajustos) -> Unit, ajustos: Ajustos, lectura: TemaLectura) { onChange(ajustos.copy(tema = lectura)) }

/**
 * Toggles automatic fitting without changing the stored sizes.
 */
private fun panellAjustosAuto(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(auto = !ajustos.auto)) }

// Changing a slider value also switches the automatic mode off.
private fun panellAjustosMida(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(mida = f, auto = false)) }

/**
 * The line height changes and auto is turned off, as with the size.
 */
private fun panellAjustosInterlineat(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(interlineat = f, auto = false)) }

/**
 * toInt() truncates toward zero, so a slider value of 20.7 gives a margin of 20; only whole steps on
 * the slider land exactly on the value shown.
 */
private fun panellAjustosMarge(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(marge = f.toInt(), auto = false)) }

/**
 * Selects the serif keyword.
 */
private fun panellAjustosSerif(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(font = "serif")) }

/**
 * Selects the sans keyword.
 */
private fun panellAjustosSans(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(font = "sans")) }

/**
 * Selects the mono keyword.
 */
private fun panellAjustosMono(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(font = "mono")) }

/**
 * font then holds the found file's path rather than one of the keywords "serif", "sans" or
 * "mono", so anything reading font must accept both forms.
 */
private fun panellAjustosTrobat(onChange: (Ajustos) -> Unit, ajustos: Ajustos, trobat: FitxerTrobat) { onChange(ajustos.copy(font = trobat.cami)) }

/**
 * Toggles justification.
 */
private fun panellAjustosJustificat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(justificat = !ajustos.justificat)) }

/**
 * Toggles side-tap page turning.
 */
private fun panellAjustosPassaPagina(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(passaPagina = !ajustos.passaPagina)) }

/**
 * Adds a vertical scroll with a remembered state in every case, whatever the content size.
 */
@Composable
private fun Modifier.verticalScrollSiCal(): Modifier = this.then(Modifier.verticalScroll(rememberScrollState()))

/**
 * Orange thumb and active track on a neutral inactive track, shared by all sliders.
 */
@Composable private fun colorsSlider(): SliderColors = SliderDefaults.colors(
  thumbColor = Xoriguer.taronja,
  activeTrackColor = Xoriguer.taronja,
  inactiveTrackColor = Xoriguer.ui3,
)

/**
 * A label on the left, its current value on the right, and the control below them.
 */
@Composable
private fun Fila(nom: String, valor: String, control: @Composable () -> Unit) {
  // The label row sits above the control.
  Column {
    // weight(1f) on the name pushes the value to the right edge.
    Row {
      // Setting name.
      Text(nom, color = Xoriguer.mut, fontSize = 12.sp, modifier = Modifier.weight(1f))
      // Current value text.
      Text(valor, color = Xoriguer.crema, fontSize = 12.sp)
    }
    // The slider or other control supplied by the caller.
    control()
  }
}

/**
 * Pill chip: orange background with dark text when active, neutral otherwise.
 */
@Composable
private fun Opcio(text: String, actiu: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the whole pill including its padding reacts to taps.
    Box(
        Modifier
            .background(if (actiu) Xoriguer.taronja else Xoriguer.ui2, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        // Kept to a single line so chips in a horizontal row keep a uniform height.
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            color = if (actiu) Xoriguer.fons else Xoriguer.txt)
    }
}

/**
 * Index sheet. It opens on the chapters tab, or on bookmarks when there are no chapters, and hosts
 * the quote editor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanellIndex(
    caps: List<Capitol>, meves: List<Anotacio>, actual: Int, vesA: (Int) -> Unit,
    anotacions: Anotacions, tanca: () -> Unit
) {
    // marcadors i cites de l'usuari, ordenats per posició
    val marcadors = meves.filter { it.tipus == TipusAnotacio.MARCADOR }.sortedBy { it.bloc }
    // Quotes are ordered by block, then by start character within the block.
    val cites = meves.filter { it.tipus == TipusAnotacio.CITA }
        .sortedWith(compareBy({ it.bloc }, { it.inici }))
    // 0 contingut · 1 marcadors · 2 cites
    var pestanya by remember { mutableStateOf(if (caps.isEmpty()) 1 else 0) }
    // cita que s'està editant
    val editantEstat = remember { mutableStateOf<Anotacio?>(null) }
    // Non-null while a quote is being edited, which opens DialegEditaCita over the sheet.
    var editant by editantEstat

    // Dismissing calls tanca, which clears the caller's flag.
    ModalBottomSheet(onDismissRequest = tanca, containerColor = Xoriguer.ui) {
        // Height is capped at 560 dp so long lists scroll inside the sheet.
        Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                // The header names the current tab in upper case.
                TitolPanell((when (pestanya) { 1 -> "marcadors"; 2 -> "cites"; else -> "contingut" }).uppercase(),
                    size = 14.sp, bold = true, spacing = 1.5.sp)
                // ✕ closes the sheet the same way as dismissing it.
                Text("✕", color = Xoriguer.txt, fontSize = 20.sp,
                    modifier = Modifier.clickable(onClick = tanca))
            }
            // Gap between the header and the tabs.
            Spacer(Modifier.height(10.dp))
            // Pestanyes amb els comptes i la llista de cada una.
            PanellIndex(caps, actual, vesA, tanca, marcadors, anotacions, cites, pestanya, { pestanya = it }, editantEstat)
        }
    }
    // editor de la cita seleccionada (actualitzar anotació o borrar-la)
    editant?.let { cita ->
        DialegEditaCita(cita,
            desa = { anotacions.actualitza(it); editant = null },
            esborra = { anotacions.esborra(cita); editant = null },
            tanca = { editant = null })
    }
}

/** Salta al bloc i tanca el panell. */
internal fun panellIndexVes(vesA: (Int) -> Unit, tanca: () -> Unit, bloc: Int) {
    // Jumps first, then closes the sheet.
    vesA(bloc)
    tanca()
}

/** Títol petit del panell. */
@Composable
private fun TitolPanell(text: String, size: TextUnit, bold: Boolean = false, spacing: TextUnit = TextUnit.Unspecified) =
    Text(text, color = Xoriguer.txt, fontSize = size, fontWeight = if (bold) FontWeight.Bold else null, letterSpacing = spacing)

/**
 * Index panel with three tabs. The caller owns the selected tab through `pestanya` and
 * `triaPestanya`.
 */
@Composable
private fun ColumnScope.PanellIndex(
    capitols: List<Capitol>, actual: Int,
    vesA: (Int) -> Unit, tanca: () -> Unit,
    marcadors: List<Anotacio>, anotacions: Anotacions,
    cites: List<Anotacio>, pestanya: Int,
    triaPestanya: (Int) -> Unit, editant: MutableState<Anotacio?>,
) {
    // Tab labels include the bookmark and quote counts.
    PrimaryTabRow(
        pestanya, containerColor = Xoriguer.ui, contentColor = Xoriguer.taronja,
    ) {
        // The tab index is the position in this list: 0 for chapters, 1 for bookmarks, 2 for
        // quotes.
        listOf("Índex", "Marcadors (${marcadors.size})", "Cites (${cites.size})")
            .forEachIndexed { idx, t -> Tab(pestanya == idx, { triaPestanya(idx) }, text = { Text(t, color = if (pestanya == idx) Xoriguer.taronja else Xoriguer.txt) }) }
    }
    // The list also caps its own height at 560 dp; chapters are packed tightly, other tabs are
    // spaced 8 dp apart.
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 560.dp),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (pestanya == 0) 0.dp else 8.dp),
    ) {
        // Each tab shows its own empty-state message when its list is empty.
        when (pestanya) {
            // The current chapter is the last one that starts at or before the block shown.
            0 -> if (capitols.isEmpty()) item(content = LectorPantallaLambdas.emptyChaptersItem)
            else items(capitols.size, PanellIndexItemKey({ i, _ -> i }, capitols), PanellIndexItemType(capitols)) {
                // Chapter items are keyed by index.
                PanellIndexCapitolItem(capitols, actual, capitols, vesA, tanca)(this, it)
            }
            // Bookmark items are keyed by annotation id, so deleting one keeps the state of the
            // others.
            1 -> if (marcadors.isEmpty()) item(content = LectorPantallaLambdas.emptyHighlightItem)
            else items(marcadors.size, PanellIndexKeyItems2({ _, a -> (a as Anotacio).id }, marcadors), PanellIndexTypeItems2(marcadors)) {
                // Bookmark rows jump and close like the other rows, and can also act on
                // annotations.
                PanellIndexAnotacioItem(marcadors, vesA, tanca, anotacions)(this, it)
            }
            else -> if (cites.isEmpty()) item(content = LectorPantallaLambdas.highlightHintItem)
            else items(cites.size, PanellIndexKeyItems3({ _, a -> (a as Anotacio).id }, cites), PanellIndexTipus(cites)) {
                // Quote rows get the editant holder so they can open the editor.
                PanellIndexContingut(cites, vesA, tanca, editant)(this, it)
            }
        }
    }
}

/** Barra de posició: l'etiqueta i un control lliscant que salta a la fracció triada. */
@Composable
private fun BarraPosicio(nav: Navegacio) {
    // The scope for the jump launched when the drag is released.
    val scope = rememberCoroutineScope()
    // The slider follows the finger while dragging; the jump happens when it is released.
    var arrossegant by remember { mutableStateOf<Float?>(null) }
    // 94% opaque bar above the navigation-bar insets.
    Column(
        Modifier.fillMaxWidth().background(Xoriguer.capcalera.copy(alpha = 0.94f))
            .windowInsetsPadding(WindowInsets.navigationBars).padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        // Position label supplied by the navigation.
        Text(nav.etiqueta, color = Xoriguer.crema, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
        // While dragging, the slider shows the finger's value; otherwise it shows nav.fraccio. On
        // release, the last dragged fraction is jumped to and the drag value is cleared.
        Slider(
            value = arrossegant ?: nav.fraccio,
            onValueChange = { arrossegant = it },
            onValueChangeFinished = {
                arrossegant?.let { f -> scope.launch { VesAFraccioLambda(nav, f)() } }
                arrossegant = null
            },
            colors = colorsSlider(),
        )
    }
}

/** Una pàgina del PDF a l'amplada [amplada] en píxels, sobre el fons del tema. */
@Composable
private fun PaginaPdf(
    pagina: Int, amplada: Int, document: DocumentPdf, fons: Color, maxima: Float,
    modifierTransicio: Modifier = Modifier,
) {
    // Renders again whenever the page or width changes.
    val imatge by produceState<ImageBitmap?>(null, pagina, amplada) { PaginaLlibre(document, pagina, amplada)(this) }
    // Pinch zoom up to maxima times.
    var escala by remember { mutableStateOf(1f) }
    // Only the zoom factor of the pinch is used; pan and rotation are ignored. For example, scale
    // 2 and a pinch of 1.5 give 3, and scale 6 with a pinch of 2 is clamped to 8 when maxima is 8.
    Box(
        modifierTransicio.fillMaxWidth().background(fons)
            .pointerInput(maxima) { detectTransformGestures { _, _, zoom, _ -> escala = (escala * zoom).coerceIn(1f, maxima) } },
        contentAlignment = Alignment.Center,
    ) {
        // The rendered page keeps its own aspect ratio. graphicsLayer scales the drawing only, so
        // the layout size stays the same while zoomed.
        imatge?.let {
            Image(it, "Pàgina ${pagina + 1}", Modifier.fillMaxWidth().aspectRatio(it.width / it.height.toFloat())
                .graphicsLayer(scaleX = escala, scaleY = escala))
        } ?: Box(Modifier.fillMaxWidth().aspectRatio(0.707f))
    }
}

/**
 * Centred, muted message for empty lists.
 */
@Composable
internal fun Buidet(missatge: String) =
    Text(
        missatge, color = Xoriguer.mut, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )

/**
 * Current time in epoch milliseconds from kotlin.time.Clock.System, the scale used for
 * ultimaActivitat.
 */
private fun araMs(): Long {
    val now = Clock.System.now()
    val instant = now
    return instant.toEpochMilliseconds()
}

/**
 * Replaces the whole settings object in its holder.
 */
private fun setAjustos(
    mutableState: MutableState<Ajustos>,
    value: Ajustos
) {
    mutableState.value = value
}


/**
 * Writes a pair of nullable Ints.
 */
private fun setIntPair(
    mutableState: MutableState<Pair<Int?, Int?>>,
    value: Pair<Int?, Int?>
) {
    mutableState.value = value
}


/**
 * Writes a query string.
 */
private fun setQuery(
    mutableState: MutableState<String>,
    str: String
) {
    mutableState.value = str
}

/**
 * Writes a filter string.
 */
private fun setFilter(
    mutableState: MutableState<String>,
    value: String
) {
    mutableState.value = value
}

/**
 * Writes or clears the search hit.
 */
private fun setTroballa(
    mutableState: MutableState<Troballa?>,
    troballa: Troballa?
) {
    mutableState.value = troballa
}


/**
 * Writes a pair into a holder that also allows null.
 */
private fun setPairValue(
    mutableState: MutableState<Pair<Int?, Int?>?>,
    value: Pair<Int?, Int?>
) {
    mutableState.value = value
}
/**
 * Reads the document state through its State.
 */
private fun readEstat(
    state: State<Estat>
): Estat {
    return state.value
}

/**
 * Stores a non-null paged navigation.
 */
private fun setNavPagines(
    mutableState: MutableState<NavPagines?>,
    value: NavPagines
) {
    mutableState.value = value
}

/**
 * Writes through longValue, the unboxed accessor, as toca does with the activity time.
 */
private fun setLongValue(
    mutableLongState: MutableLongState,
    j: Long
) {
    mutableLongState.longValue = j
}

/**
 * Writes a nullable Int.
 */
private fun setIntegerValue(
    mutableState: MutableState<Int?>,
    value: Int?
) {
    mutableState.value = value
}

/**
 * Stores or clears a text layout result.
 */
private fun setTextLayout(
    mutableState: MutableState<TextLayoutResult?>,
    value: TextLayoutResult?
) {
    mutableState.value = value
}

/**
 * Reads a rendered page bitmap, null while it is still rendering.
 */
private fun readPdfBitmap(
    state: State<ImageBitmap?>
): ImageBitmap? {
    return state.value
}

/**
 * Reads a thumbnail bitmap, null while it is still rendering.
 */
private fun readMiniatureBitmap(
    state: State<ImageBitmap?>
): ImageBitmap? {
    return state.value
}

/**
 * Writes or clears a nullable Float.
 */
private fun setPosicio(
    mutableState: MutableState<Float?>,
    value: Float?
) {
    mutableState.value = value
}

/**
 * Sets or clears the annotation being edited.
 */
private fun setSelectedAnotacio(
    mutableState: MutableState<Anotacio?>,
    anotacio: Anotacio?
) {
    mutableState.value = anotacio
}
