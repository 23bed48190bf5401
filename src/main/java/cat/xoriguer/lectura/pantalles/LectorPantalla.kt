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
    val scope = rememberCoroutineScope()
    var ajustos by remember { mutableStateOf(Ajustos.carrega()) }
    var controls by remember { mutableStateOf(false) }
    var mostraAjustos by remember { mutableStateOf(false) }
    var mostraIndex by remember { mutableStateOf(false) }
    var mostraMiniatures by remember { mutableStateOf(false) }
    // Bloc seleccionat per citar i, si n'hi ha, la cita que s'hi edita.
    var seleccio by remember { mutableStateOf<Pair<Int, Int?>?>(null) }
    var paraula by remember { mutableStateOf<String?>(null) }
    var mostraCerca by remember { mutableStateOf(false) }
    var textCerca by remember { mutableStateOf("") }
    var troballa by remember { mutableStateOf<Troballa?>(null) }
    // The saved progress is read once. Later saves don't change the starting point.
    val prog = remember { bib.progres[llibre.cami] }

    // Posició inicial: si marquem (anarA) hi anem; si no, l'última. Un desplaçament
    // negatiu guarda l'element dins la pàgina; un de positiu, els píxels de la llista.
    var posicio by remember {
        // The saved offset packs two cases. A negative value -(k+1) is an element k within the
        // page, so -3 gives 2. A positive value is a pixel offset used only by the list, so here
        // it gives 0.
        mutableStateOf(
            if (anarA != null) anarA to 0
            else (prog?.posicio ?: 0) to (prog?.let { if (it.desplacament < 0) -it.desplacament - 1 else 0 } ?: 0)
        )
    }
    // The pixel offset applies only when resuming at the saved place. When jumping to anarA or
    // restoring an in-page element, it stays 0.
    val itemOffsetPx = remember {
        if (anarA == null && prog != null) prog.desplacament.takeIf { it > 0 } ?: 0
        else 0
    }
    val estat by produceState<Estat>(Estat.Carregant, llibre.cami) {
        value = withContext(Dispatchers.Default) { carregaEstat(llibre) }
    }
    val estatActual = estat
    // Keyed on the state, so a PDF document is closed both when the screen leaves and when a new
    // state replaces it.
    DisposableEffect(estatActual) { onDispose { (estatActual as? Estat.Pdf)?.doc?.tanca() } }

    val nPagines = when (val e = estat) {
        is Estat.Text -> e.c.blocs.size
        is Estat.Pdf -> e.doc.pagines
        else -> 0
    }
    val textEst = estat as? Estat.Text
    val esPdf = estat is Estat.Pdf
    val perPagines = ajustos.pagines

    // The initial index and offset only take effect when the list state is first created. Later
    // changes to posicio don't move it.
    val estatLazy = rememberLazyListState(posicio.first, itemOffsetPx)
    // Màquina "per pàgines": la crea el marc de pàgines quan ja sap la mida.
    var paginador by remember { mutableStateOf<NavPagines?>(null) }
    val navLlista = remember(estatLazy, nPagines, esPdf) { NavLlista(estatLazy, nPagines, esPdf) }
    // There is no navigation while loading, on error or with zero pages. In paged mode it also
    // stays null until the page frame reports its paginador.
    val nav: Navegacio? = if (nPagines == 0) null else if (perPagines) paginador else navLlista

    // Recomputed on every recomposition, so the marks below are remembered against this list's
    // contents.
    val anotacionsLlibre = bib.anotacions.totes.filter { it.cami == llibre.cami }
    // Cites de cada bloc, retallades al tros que hi cau, més la troballa de la cerca.
    val marques = remember(anotacionsLlibre, troballa, textEst) {
        val blocs = textEst?.c?.blocs
        // A quote covering several blocks is split into one copy per block, each clipped by trosA
        // to that block's text length. fi is exclusive, so a clipped range 3..7 becomes ini 3, fi
        // 8.
        val perBloc = anotacionsLlibre.filter { it.tipus == TipusAnotacio.CITA }
            .flatMap { a ->
                (a.bloc..a.blocFi).mapNotNull { b ->
                    blocs?.getOrNull(b)?.text?.let { t -> a.trosA(b, t.length) }
                        ?.let { r -> a.copy(bloc = b, ini = r.first, fi = r.last + 1, blocFi = b) }
                }
            }
            .groupBy { it.bloc }
        val t = troballa
        if (t != null) {
            val cerca = Anotacio(
                "cerca", llibre.cami, "", null, TipusAnotacio.CITA, t.bloc, t.ini, t.fi,
                "", "", ColorCita.TARONJA, 0L, 0f
            )
            // The search match is a throwaway orange quote added to its block's list. It is never
            // stored with the book's annotations.
            perBloc + (t.bloc to (perBloc[t.bloc] ?: emptyList()) + cerca)
        } else perBloc
    }
    // Until navigation exists, the current block falls back to the saved position.
    val blocActual = nav?.blocActual ?: posicio.first
    val marcador = anotacionsLlibre.firstOrNull { it.tipus == TipusAnotacio.MARCADOR && it.bloc == blocActual }

    val veu = remember(textEst) {
        textEst?.let { LectorVeu(it.c.blocs, it.idioma, llibre.titol) }
    }
    var ultimaActivitat by remember { mutableLongStateOf(araMs()) }

    fun endavant() { scope.launch { nav?.endavant() } }
    fun enrere() { scope.launch { nav?.enrere() } }

    // Toc sobre el text: en mode pàgines els marges giren; al centre, mostra o amaga els controls.
    fun toca(x: Float) {
        ultimaActivitat = araMs()
        // The outer quarters of the width turn pages only in paged mode with the arrows off. Any
        // other touch toggles the controls.
        if (perPagines && !ajustos.fletxes && x < 0.25f) enrere()
        else if (perPagines && !ajustos.fletxes && x > 0.75f) endavant()
        else controls = !controls
    }

    // Estadístiques de lectura: cada 15 s sumem temps al llibre si hi ha hagut activitat
    // en els darrers 3 minuts o si la veu està llegint.
    val veuActual by rememberUpdatedState(veu)
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000)
            // 180_000 ms is 3 minutes. Without recent touches or page turns, the 15 s are only
            // counted while the voice is reading.
            if (araMs() - ultimaActivitat >= 180_000) {
                if (veuActual?.actiu == true) bib.estadistiques.afegeixTemps(llibre.cami, 15)
            } else {
                bib.estadistiques.afegeixTemps(llibre.cami, 15)
            }
        }
    }
    var paginaAnterior by remember { mutableStateOf<Int?>(null) }
    // The first page seen is only recorded. A page is counted only on a real change from a known
    // previous page, and only in paged mode.
    LaunchedEffect(nav?.actual) {
        if (nav != null) {
            val actual = nav.actual
            val anterior = paginaAnterior
            paginaAnterior = actual
            if (anterior != null && anterior != actual) {
                ultimaActivitat = araMs()
                if (perPagines) bib.estadistiques.afegeixPagina()
            }
        }
    }
    DisposableEffect(veu) { onDispose { veu?.atura() } }

    // Mantenim actualitzada la velocitat de la veu si l'usuari la mou en viu.
    LaunchedEffect(ajustos.velocitatVeu, veu) { veu?.velocitat = ajustos.velocitatVeu }
    // La lectura segueix cada bloc que la veu diu (només en canviar).
    LaunchedEffect(veu?.index, veu?.actiu, nav) {
        if (veu == null) return@LaunchedEffect
        // Nothing happens while the voice is stopped, so the reader can move freely.
        if (veu.actiu && nav != null) nav.segueix(veu.index)
    }

    // Escriptura de la posició, amb anti-rebot (no escrivim a cada píxel).
    LaunchedEffect(nav) {
        if (nav == null) return@LaunchedEffect
        // posicio is updated at once on every distinct change. The write to the library only
        // happens after 400 ms without further movement.
        snapshotFlow { nav.perDesar() }.distinctUntilChanged()
            .onEach { posicio = it }
            .debounce(400)
            .collect { bib.desaProgres(llibre.cami, it.first, it.second, nav.percentatge) }
    }

    val requester = remember { FocusRequester() }
    // Demanem el focus cada cop que canvia l'estat del document.
    LaunchedEffect(estat) { runCatching { requester.requestFocus() } }
    // Amb l'opció de volum, les tecles de volum passen pàgina mentre la veu no llegeix.
    DisposableEffect(nav, ajustos.volum) {
        if (ajustos.volum) {
            // Volume keys are ignored while the voice is reading. On dispose the handler is
            // removed by passing null.
            Plataforma.teclesVolum { amunt -> if (veu?.actiu != true) { if (amunt) enrere() else endavant() } }
        }
        onDispose { Plataforma.teclesVolum(null) }
    }

    val tema = ajustos.tema
    val capitolActual = textEst?.c?.capitols?.let { capitolDe(it, blocActual) }

    val modifier = Modifier.fillMaxSize().background(tema.fons)
        .focusRequester(requester).focusable().onPreviewKeyEvent { ev ->
            if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when (ev.key) {
                // Returning true consumes the key so it doesn't reach other handlers.
                Key.DirectionRight, Key.PageDown, Key.Spacebar -> { endavant(); true }
                Key.DirectionLeft, Key.PageUp -> { enrere(); true }
                else -> false
            }
        }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        when (val e = estat) {
            Estat.Carregant ->
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Xoriguer.taronja)
            is Estat.Error ->
                Text(e.missatge, color = tema.text, textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center).padding(32.dp))
            is Estat.Text -> {
                if (perPagines) {
                    MarcPagines(nav, tema, ajustos.fletxes, capitolActual, ::enrere, ::endavant) {
                        PaginesText(
                            e.c, ajustos, marques, veu?.takeIf { it.actiu }?.index, posicio,
                            onNav = { paginador = it },
                            onSeleccio = { seleccio = it to null },
                            onToca = ::toca,
                        )
                    }
                } else {
                    TextLlibre(e.c, estatLazy, ajustos, marques, veu?.takeIf { it.actiu }?.index,
                        { seleccio = it to null }, ::toca)
                }
            }
            is Estat.Pdf -> {
                if (perPagines) {
                    MarcPagines(nav, tema, ajustos.fletxes, null, ::enrere, ::endavant) {
                        PaginesPdf(e.doc, ajustos.tema, posicio, onNav = { paginador = it }, onToca = ::toca)
                    }
                } else {
                    PdfLlibre(e.doc, estatLazy, tema, ::toca)
                }
            }
        }

        // Controls superiors, visibles en tocar
        AnimatedVisibility(visible = controls, modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(), exit = fadeOut()) {
            BarraSuperior(
                llibre = llibre, bib = bib, text = textEst, veu = veu,
                bloc = blocActual, total = nPagines, marcador = marcador, nav = nav, esPdf = esPdf,
                onTancar = tanca,
                onCerca = { mostraCerca = true; controls = false },
                onMiniatures = { mostraMiniatures = true; controls = false },
                onIndex = { mostraIndex = true; controls = false },
                onAjustos = { mostraAjustos = true; controls = false },
            )
        }

        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            // El reproductor de veu es mostra mentre llegeix o amb els controls visibles.
            if (veu != null && (veu.actiu || controls)) {
                // Speed or other changes made from the player are saved immediately.
                ReproductorVeu(veu, ajustos) { ajustos = it; it.desa() }
            }
            AnimatedVisibility(visible = controls && nav != null, enter = fadeIn(), exit = fadeOut()) {
                if (nav != null) BarraPosicio(nav)
            }
        }
    }

    if (mostraAjustos) {
        PanellAjustos(ajustos, esPdf, { ajustos = it; it.desa() }) { mostraAjustos = false }
    }
    if (mostraIndex) {
        PanellIndex(textEst?.c?.capitols ?: emptyList(), anotacionsLlibre, blocActual,
            { bloc -> nav?.let { n -> scope.launch { n.vesA(bloc) } } }, bib.anotacions) { mostraIndex = false }
    }
    if (mostraMiniatures) {
        (estat as? Estat.Pdf)?.let { e ->
            PanellMiniatures(e.doc, blocActual,
                { pag -> nav?.let { n -> scope.launch { n.vesA(pag) } } }) { mostraMiniatures = false }
        }
    }
    val blocSeleccio = seleccio?.first
    val blocSeleccionat = blocSeleccio?.let { textEst?.c?.blocs?.getOrNull(it) }
    // The quote panel appears only for text books and only while the selected block index is
    // valid.
    if (blocSeleccio != null && blocSeleccionat != null && textEst != null) {
        PanellCita(
            textEst.c.blocs.map { it.text },
            blocSeleccio,
            anotacionsLlibre.filter { it.tipus == TipusAnotacio.CITA && blocSeleccio in it.bloc..it.blocFi },
            { bloc, ini, blocFi, fi, text, color, nota ->
                bib.anotacions.afegeixCita(llibre.cami, bloc, ini, blocFi, fi, text, color, nota, nPagines)
            },
            bib.anotacions::actualitza,
            bib.anotacions::esborra,
            { paraula = it },
            if (veu != null && Plataforma.veu.disponible) { { veu.llegeixDes(blocSeleccio) } } else null,
            seleccio?.second,
        ) { seleccio = null }
    }
    if (mostraCerca && textEst != null) {
        val p = paginador
        PanellCerca(
            textEst.c, textEst.c.capitols,
            p?.let { pag -> { t: Troballa -> pag.numPagina(t.bloc, t.ini) } },
            textCerca,
            { t, q ->
                troballa = t
                textCerca = q
                mostraCerca = false
                controls = false
                // Jumps to the block of the chosen match. The match itself stays highlighted
                // through troballa.
                nav?.let { n -> scope.launch { n.vesA(t.bloc) } }
            },
        ) { mostraCerca = false }
    }
    paraula?.let { p ->
        DialegDiccionari(p, textEst?.idioma ?: "ca", llibre.titol, bib.diccionari) { paraula = null }
    }
}
