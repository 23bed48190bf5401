/*
 * Splits text content into pages sized to the screen and shows them through a page-turn control,
 * or shows a PDF's pages as images through the same control. `pagina` does the layout off the main
 * thread: it measures each block and cuts it at whole lines into `Tros` ranges of original
 * character positions. `TextPaginat` turns those ranges back into displayed text with annotations
 * and hands one or two pages per sheet to `Paginador`. `Paginador` chooses between the
 * turning-sheet state and a `HorizontalPager` with `efectePagina`, and reports its `Passador`
 * upward; a `NavPagines` is built from it and passed to the `nav` callback. `paginaDe` maps a
 * stored (block, character) position back to a page index, and `MarcPagines` draws the arrows and
 * footer over the pages.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.math.abs

/**
 * Passa pàgines segons l'efecte dels ajustos: fulles que giren, o un HorizontalPager
 * amb l'efecte aplicat a cada pàgina. Un canvi de [clau] torna a la pàgina [inicial].
 */
@Composable
fun Paginador(
    total: Int,
    inicial: Int,
    a: Ajustos,
    clau: Any,
    passador: (Passador) -> Unit,
    llom: Float = 0f,
    pagina: @Composable (Int) -> Unit,
) {
    // With GIRAR the sheet state is remembered per clau, so a new clau (new pages, effect or
    // column count) rebuilds it at inicial; every other effect goes through the pager branch.
    if (a.efecte == Efecte.GIRAR) {
        val e = remember(clau) { EstatFulles(total, inicial) }
        // Keyed on the state object, so passador is called once for each new state, not on every
        // recomposition.
        LaunchedEffect(e) { passador(e) }
        Fulles(e, a.tema.fons, a.tema.text, llom = llom) { p -> pagina(p) }
    } else {
        // The starting page is clamped into 0..total-1, and is 0 when total is 0; e.g. total 10
        // and inicial 15 start on page 9. inicial is only read when the state is created for a new
        // clau.
        val pager = remember(clau) { PagerState(inicial.coerceIn(0, (total - 1).coerceAtLeast(0))) { total } }
        // Remembered per pager, so the same PassadorPager is reported until the pager itself is
        // replaced.
        val pas = remember(pager) { PassadorPager(pager, a.efecte) }
        LaunchedEffect(pas) { passador(pas) }
        // beyondViewportPageCount = 1 keeps the neighbouring pages composed, so efectePagina can
        // draw them during the swipe; key = { it } keys each page by its index.
        HorizontalPager(pager, Modifier.fillMaxSize(), beyondViewportPageCount = 1, key = { it }) { p ->
            Box(Modifier.fillMaxSize().efectePagina(pager, p, a.efecte)) { pagina(p) }
        }
    }
}

/**
 * Pàgina on cau el caràcter [caracter] del bloc [bloc], cercant en els inicis de pàgina
 * (bloc, caràcter) ordenats.
 */
fun paginaDe(inici: List<Pair<Int, Int>>, bloc: Int, caracter: Int): Int {
    // Binary search for the last page start not after (bloc, caracter); resultat stays 0 when the
    // list is empty or every start is later. Example: starts [(0,0),(0,500),(3,0)] and position
    // (2,10): mig 1 holds (0,500), not later, so resultat 1 and esq 2; mig 2 holds (3,0), later,
    // so dre 1 and the loop ends returning 1.
    var resultat = 0
    var esq = 0
    var dre = inici.lastIndex
    while (esq <= dre) {
        val mig = (esq + dre) / 2
        val (b, c) = inici[mig]
        // Compares block first, then character, so inici must be sorted that way; this is why
        // TextPaginat gives empty pages Int.MAX_VALUE.
        if (b < bloc || (b == bloc && c <= caracter)) {
            resultat = mig; esq = mig + 1
        } else dre = mig - 1
    }
    return resultat
}

/** Parteix el contingut en pàgines de [ample] x [alt] píxels, mesurant cada bloc amb [m]. */
fun pagina(
    c: Contingut, m: TextMeasurer, e: EstilsPagina, ample: Int, alt: Int,
    d: Density,
): List<Pagina> {
    // Greedy layout: blocks are placed in order and each page is filled until the next piece no
    // longer fits; alçada is the height already used on the current page, in pixels.
    val pagines = ArrayList<Pagina>()
    var trossos = ArrayList<Tros>()
    var alçada = 0f

    // Tanca la pàgina en curs si té algun tros
    fun tanca() {
        // An empty page is never closed, so consecutive titles or closes do not create blank
        // pages.
        if (trossos.isNotEmpty()) {
            pagines.add(Pagina(trossos)); trossos = ArrayList(); alçada = 0f
        }
    }

    // Only the width is constrained, so measure returns the full height of the segment, which is
    // then compared with the room left.
    val restriccions = Constraints(maxWidth = ample)
    c.blocs.forEachIndexed { i, bloc ->
        if (bloc.tipus == TipusBloc.TITOL) tanca()                      // cada títol obre pàgina
        val text = bloc.text
        // When not null, guió holds a displayed version of the text with its own positions;
        // mostrat and original convert between those and the original positions that Tros stores.
        val guió = e.guionat(bloc.tipus, text)
        var inici = 0
        while (inici < text.length) {
            val primer = trossos.isEmpty()
            // The space before depends on whether the piece opens the page, so it is recomputed on
            // every pass, including after a page has been closed.
            val espaiAbans = with(d) { e.abans(bloc.tipus, primer).toPx() }
            val espaiDespres = with(d) { e.despres(bloc.tipus).toPx() }
            val mostrat = guió?.mostrat(inici) ?: inici                  // posició dins el text guionat
            val textMesurat = guió?.text ?: text
            val segment = textMesurat.substring(mostrat)
            // The whole remainder from inici is measured each pass; the style flag is true only
            // for the block's opening piece.
            val resultat = m.measure(segment, e.estil(bloc.tipus, inici == 0), constraints = restriccions)
            // Room left, e.g. alt 1000, alçada 700 and espaiAbans 20 give a limit of 280 px.
            val limit = alt - alçada - espaiAbans
            if (resultat.size.height <= limit) {          // la resta del bloc cap en aquesta pàgina
                // The space after is only counted here, because a piece that is cut always closes
                // its page.
                trossos.add(Tros(i, inici, text.length)); alçada += espaiAbans + resultat.size.height + espaiDespres
                break
            }
            var línies = 0
            // Counts the lines whose bottom lies within the limit; with 40 px lines and a limit of
            // 280, seven lines fit.
            while (línies < resultat.lineCount && resultat.getLineBottom(línies) <= limit) línies++
            // si no en cap prou, el tros passa sencer a la pàgina següent
            if (!primer && (línies == 0 || bloc.tipus != TipusBloc.PARAGRAF ||
                    (línies == 1 && resultat.lineCount > 2))) {
                // Moves the piece to a fresh page when nothing fits, when the block is not a
                // paragraph, or when only one line of a paragraph of more than two lines would be
                // left at the bottom; continue re-measures the same inici with first-on-page
                // spacing. A piece that opens a page is always cut instead, so the loop cannot
                // stall on a block taller than a page.
                tanca(); continue
            }
            // pàgina plena: parteix per línia sencera
            val nLínies = if (línies == 0) 1 else línies
            // getLineEnd is relative to the measured segment, so mostrat is added to get a
            // position in the displayed text; that is then mapped back to the original when guió
            // exists.
            var final = mostrat + resultat.getLineEnd(nLínies - 1)
            if (guió != null) final = guió.original(final)              // de nou al text original
            // If the mapped end does not move past inici, the whole remainder is placed and the
            // page closed, which ends the block instead of looping forever.
            if (final <= inici) {                        // no avança: el tros sencer i pàgina nova
                trossos.add(Tros(i, inici, text.length)); tanca(); break
            }
            trossos.add(Tros(i, inici, final)); tanca()
            var seg = final                               // la pàgina següent no comença amb espais
            // Spaces right after the cut are skipped in the original text and never shown.
            while (seg < text.length && text[seg] == ' ') seg++
            inici = seg
        }
    }
    // Closes the last page that was still being filled.
    tanca()
    // Empty content still yields one empty page, so callers always get at least one page.
    if (pagines.isEmpty()) pagines.add(Pagina(emptyList()))
    return pagines
}

/** Cites que toquen el tros, retallades i amb posicions relatives a l'inici del tros. */
private fun citesDelTros(cites: List<Anotacio>, t: Tros): List<Anotacio> = cites.mapNotNull { cita ->
    val ini = maxOf(cita.inici, t.ini)
    val fi = minOf(cita.fi, t.fi)
    if (ini < fi) cita.copy(inici = ini - t.ini, fi = fi - t.ini) else null
}

/** Aplica a la pàgina [p] del pager l'efecte de pas de pàgina. */
fun Modifier.efectePagina(pager: PagerState, p: Int, efecte: Efecte): Modifier {
    // Posició de la pàgina respecte de la visible: 0 visible, positiva si ja ha passat
    fun o() = pager.currentPage - p + pager.currentPageOffsetFraction
    // Sliding and no effect keep the pager's own horizontal motion unchanged.
    if (efecte == Efecte.LLISCAR || efecte == Efecte.CAP) return this
    // Pages at or behind the current one (o ≥ 0) are drawn on top, so the leaving page covers the
    // incoming one.
    return this
        .zIndex(if (pager.currentPage - p + pager.currentPageOffsetFraction >= 0f) 1f else 0f)
        .graphicsLayer {
            // o is read inside the layer and draw blocks, so it follows the scroll without
            // recomposing; e.g. currentPage 5 and fraction 0.3 give o 0.3 for page 5 and -0.7 for
            // page 6.
            val o = o()
            // Pages a full step or more away are made invisible.
            if (abs(o) >= 1f) {
                alpha = 0f
            } else if (o >= 0f) {
                // The translation cancels the pager's slide, so the leaving page stays in place
                // and instead rotates about its left edge, by up to 90°; the camera distance grows
                // with density. With COBRIR the leaving page keeps its slide and passes over the
                // next one.
                if (efecte == Efecte.GIRAR) {
                    translationX = size.width * o
                    transformOrigin = TransformOrigin(0f, 0.5f)
                    rotationY = o * 90f
                    cameraDistance = density * 14f
                }
            } else {
                // The incoming page is shifted back by its pager offset and stays still
                // underneath: at o -0.7 the pager puts it 0.7 widths to the right, and this moves
                // it back to 0.
                translationX = o * size.width
            }
        }
        .drawWithContent {
            drawContent()
            val o = o()
            // The leaving page darkens up to 0.45 as it goes; the incoming page starts near 0.35
            // and lightens, e.g. about 0.245 at o -0.7.
            val ombra = if (o >= 0f) 0.45f * o else -o * 0.35f
            if (abs(o) < 1f && ombra > 0.01f) drawRect(Color.Black.copy(alpha = ombra))
            // Drawn outside the page, in the 24 px strip just past its right edge.
            if (o > 0f && o < 1f && efecte == Efecte.COBRIR) {
                // ombra a la vora dreta de la pàgina que cobreix
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Black.copy(alpha = 0.35f), Color.Transparent),
                        startX = size.width, endX = size.width + 24f),
                    topLeft = Offset(size.width, 0f), size = Size(24f, size.height))
            }
        }
}

/** Marc de lectura: fletxes de pas de pàgina i peu amb el capítol i la posició. */
@Composable
fun MarcPagines(
    nav: Navegacio?,
    tema: TemaLectura,
    fletxes: Boolean,
    capitol: String?,
    onAnterior: () -> Unit,
    onSeguent: () -> Unit,
    contingut: @Composable BoxScope.() -> Unit,
) {
    // The content is drawn first, so the arrows and footer lie on top of it; 600 dp decides
    // whether the arrows sit at the sides or in the footer.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val estret = maxWidth < 600.dp
        contingut()
        // En pantalla ampla, les fletxes van als costats
        if (nav != null && fletxes && !estret) {
            // Side buttons are left out on the first and last page, while the footer icons stay
            // visible there and are only disabled.
            if (nav.actual > 0) BotoFletxa(Modifier.align(Alignment.CenterStart),
                Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Pàgina anterior", tema, onAnterior)
            if (nav.actual < nav.total - 1) BotoFletxa(Modifier.align(Alignment.CenterEnd),
                Icons.AutoMirrored.Filled.KeyboardArrowRight, "Pàgina següent", tema, onSeguent)
        }
        if (nav != null) {
            // Padded by the navigation bar inset, so the footer stays above the system navigation.
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chapter title takes the remaining width and ends with an ellipsis, so the
                // position label keeps its place.
                Text(capitol ?: "", Modifier.weight(1f), color = tema.suau, fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // En pantalla estreta, les fletxes van al peu
                if (fletxes && estret) Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Pàgina anterior",
                    Modifier.size(28.dp).clickable(enabled = nav.actual > 0, onClick = onAnterior), tint = tema.suau)
                Text(nav.etiqueta, Modifier.padding(horizontal = 4.dp), color = tema.suau, fontSize = 12.sp,
                    maxLines = 1)
                if (fletxes && estret) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Pàgina següent",
                    Modifier.size(28.dp).clickable(enabled = nav.actual < nav.total - 1, onClick = onSeguent),
                    tint = tema.suau)
            }
        }
    }
}

/**
 * Round, lightly tinted button for the side arrows on wide screens: a 44 dp target around a 30 dp
 * icon.
 */
@Composable
private fun BotoFletxa(m: Modifier, icona: ImageVector, desc: String, tema: TemaLectura, f: () -> Unit) {
    IconButton(f, m.padding(horizontal = 2.dp).size(44.dp).background(tema.suau.copy(alpha = 0.12f), CircleShape)) {
        Icon(icona, desc, Modifier.size(30.dp), tint = tema.suau.copy(alpha = 0.8f))
    }
}

/**
 * Text partit en pàgines: mesura el contingut amb els ajustos i l'espai disponible,
 * en una o dues columnes, i el mostra amb el [Paginador].
 */
@Composable
fun TextPaginat(
    c: Contingut,
    a: Ajustos,
    idioma: String,
    cites: Map<Int, List<Anotacio>>,
    llegint: Int?,
    inicial: Pair<Int, Int>,
    nav: (NavPagines?) -> Unit,
    mantePremut: (Int, Int?) -> Unit,
    toca: (Float) -> Unit,
) {
    // One measurer shared by every layout run of this composable.
    val mesura = rememberTextMeasurer(0)
    val família = remember(a.font) { familiaDe(a.font) }
    val densitat = LocalDensity.current
    val vores = WindowInsets.systemBars
    // System bar insets are converted to dp so they can be added to the top and bottom page
    // margins.
    val vorSuperior = with(densitat) { vores.getTop(densitat).toDp() }
    val vorInferior = with(densitat) { vores.getBottom(densitat).toDp() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val ampleTot = constraints.maxWidth.toFloat()
        // Dues pàgines com un llibre només en pantalla apaïsada i ampla
        val dues = a.duesPagines && maxWidth > maxHeight && maxWidth >= 840.dp
        val columnesPantalla = if (dues) 2 else 1
        val ampleCol = maxWidth / columnesPantalla
        val colEstreta = ampleCol < 600.dp
        // Automatic settings follow the column width, so in two-page view they are computed for
        // half the screen.
        val ajustos = if (a.auto) ajustAutomatic(a, ampleCol, densitat.fontScale, colEstreta) else a
        // e.g. a wide single column with marge 20 gets 56 dp on each side.
        val marge = ajustos.marge.dp + (if (colEstreta) 0 else if (dues) 28 else 36).dp
        // Line length is capped at 44 times the font size in dp: mida 18 caps at 792 dp, so a 1000
        // dp column less 2×56 dp (888 dp) shrinks to 792 dp. Width and height never go below 120
        // dp.
        val ampleMaxim = (ajustos.mida * 44).dp
        val amplePagina = (ampleCol - marge * 2).coerceAtMost(ampleMaxim).coerceAtLeast(120.dp)
        val dalt = 20.dp + vorSuperior
        // The bottom band grows with font scale; at scale 1 it is 42 dp plus the inset.
        val baix = 18.dp + (densitat.fontScale * 12).dp + 12.dp + vorInferior
        val alturaPagina = (maxHeight - dalt - baix).coerceAtLeast(120.dp)

        // Estils per mesurar (sense color del tema) i per pintar
        val estilsMesura = remember(ajustos.mida, ajustos.interlineat, ajustos.justificat, ajustos.sagnat,
            ajustos.guionat, família, idioma) {
            // Measuring styles use a fixed colour and no theme, so a theme change only recolours
            // through estils and never repaginates.
            EstilsPagina(ajustos, família, Color.Black, idioma)
        }
        val estils = remember(estilsMesura, ajustos.tema) {
            EstilsPagina(ajustos, família, ajustos.tema.text, idioma)
        }

        // Les pàgines es parteixen fora del fil principal
        val ampleText = with(densitat) { amplePagina.roundToPx() }
        // 6 px are kept in reserve below the height given to the layout.
        val altText = with(densitat) { alturaPagina.roundToPx() } - 6
        // key(c): other content starts again from null, so pages made for the old blocks are
        // never drawn against the new ones.
        val pagines by key(c) {
            produceState<List<Pagina>?>(
                null, c, estilsMesura, ampleText, altText,
            ) {
                // produceState restarts when the content, the measuring styles or the pixel size
                // change; layout runs on Dispatchers.Default and pages stays null until it ends.
                value = withContext(Dispatchers.Default) {
                    pagina(c, mesura, estilsMesura, ampleText, altText, densitat)
                }
            }
        }
        // While no pages exist, a progress indicator is shown and the rest of the block is
        // skipped.
        val llistaPagines = pagines ?: run {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = a.tema.suau)
                Text(
                    "Preparant les pàgines…", Modifier.padding(top = 10.dp),
                    color = a.tema.suau, fontSize = 13.sp
                )
            }
            return@BoxWithConstraints
        }

        // Inici de cada pàgina (bloc, caràcter); una pàgina buida va al final
        val inici = remember(llistaPagines) {
            // An empty page gets Int.MAX_VALUE, which keeps the list sorted for paginaDe.
            llistaPagines.map { p -> p.trossos.firstOrNull()?.let { it.bloc to it.ini } ?: (Int.MAX_VALUE to 0) }
        }

        val paginaInicial by rememberUpdatedState(inicial)

        // Cleared whenever the pages or the column count change, so navigation is never built from
        // an old passador; Paginador sets it through its callback.
        var passador by remember(llistaPagines, columnesPantalla) { mutableStateOf<Passador?>(null) }
        val navegacio = remember(passador, inici, columnesPantalla) {
            // Built only once a passador exists; until then navegacio is null.
            passador?.let { NavPagines(it, inici, false, columnesPantalla) }
        }
        LaunchedEffect(navegacio) { nav(navegacio) }
        // Clears the navigation when this composable leaves the composition.
        DisposableEffect(Unit) { onDispose { nav(null) } }

        // Una columna de pàgina: el toc es passa com a fracció de l'ample total
        @Composable
        fun Pagina(p: Int, xFull: Float) {
            // Each column is ampleCol wide, and xFull is its left offset within the full width; a
            // tap at 100 px in the right column of a 2000 px screen gives (1000+100)/2000 = 0.55.
            Box(
                Modifier.fillMaxHeight().width(ampleCol)
                    .pointerInput(xFull) {
                        detectTapGestures { toca((xFull + it.x) / ampleTot) }
                    }
            ) {
                // In two-page view, the last sheet has an empty right column when the page count
                // is odd.
                if (p < llistaPagines.size) Column(
                    Modifier.align(Alignment.TopCenter).padding(top = dalt).width(amplePagina).height(alturaPagina)
                ) {
                    llistaPagines[p].trossos.forEachIndexed { indexFila, tros ->
                        val bloc = c.blocs[tros.bloc]
                        // Displayed version of the block, remembered per block and measuring
                        // styles.
                        val retallat = remember(tros.bloc, estilsMesura) {
                            estils.guionat(bloc.tipus, bloc.text)
                        }
                        // límits del tros dins el text mostrat
                        val baseSub = retallat?.mostrat(tros.ini) ?: tros.ini
                        // The piece's bounds converted from original to displayed positions.
                        val finalSub = retallat?.mostrat(tros.fi) ?: tros.fi
                        // Annotations stored in original positions are clipped to the piece, then
                        // converted to displayed positions relative to baseSub, so they index the
                        // shown substring.
                        val citesTros = remember(cites, tros, retallat) {
                            citesDelTros(cites[tros.bloc].orEmpty(), tros).map {
                                if (retallat != null) it.copy(
                                    inici = retallat.mostrat(tros.ini + it.inici) - baseSub,
                                    fi = retallat.mostrat(tros.ini + it.fi) - baseSub) else it
                            }
                        }
                        // Last text layout, used to paint annotations and to find the character
                        // under a long press; null before the first layout, when long presses are
                        // ignored.
                        var resolucio by remember { mutableStateOf<TextLayoutResult?>(null) }
                        val mostrat = (retallat?.text ?: bloc.text)
                            .substring(baseSub, finalSub)
                            .let { ambCites(it, citesTros) }
                        Text(
                            text = mostrat,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = estils.abans(bloc.tipus, indexFila == 0),
                                    bottom = estils.despres(bloc.tipus)
                                )
                                .then(if (llegint == null || llegint != tros.bloc) Modifier
                                    else Modifier.background(Xoriguer.taronja.copy(alpha = 0.13f)))
                                .drawBehind {
                                    // Annotation marks are painted behind the text, using the
                                    // latest layout.
                                    pintaCites(resolucio, citesTros, a.tema)
                                }
                                .pointerInput(tros.bloc, xFull) {
                                    // The text handles its own taps, so onTap rebuilds the
                                    // full-width fraction itself, adding half the gap between
                                    // column and text width because the text is centred.
                                    detectTapGestures(
                                        onLongPress = { pos ->
                                            resolucio?.let { r ->
                                                val posicio = baseSub + r.getOffsetForPosition(pos)
                                                // The offset in the shown substring plus baseSub,
                                                // mapped back to the original text before it is
                                                // reported.
                                                mantePremut(tros.bloc, retallat?.original(posicio) ?: posicio)
                                            }
                                        },
                                        onTap = { pos ->
                                            toca((xFull + (ampleCol.toPx() - size.width) / 2 + pos.x) / ampleTot)
                                        },
                                    )
                                },
                            onTextLayout = { resolucio = it },
                            style = estils.estil(bloc.tipus, tros.ini == 0),
                        )
                    }
                }
            }
        }

        // Cada full del paginador mostra 'columnesPantalla' pàgines
        val pagesLlibre = (llistaPagines.size + columnesPantalla - 1) / columnesPantalla
        // The stored position becomes a page, then a sheet: page 5 with two columns is sheet 2.
        // Sheets are rounded up, so 7 pages over 2 columns make 4.
        val indexInicial = paginaDe(inici, paginaInicial.first, paginaInicial.second) / columnesPantalla
        // clau combines pages, effect and columns, so any change to them rebuilds the page-turn
        // state at indexInicial.
        Paginador(
            total = pagesLlibre,
            inicial = indexInicial,
            a = a,
            clau = Triple(llistaPagines, a.efecte, columnesPantalla),
            passador = { passador = it },
            llom = if (dues) 0.5f else 0f,  // ombra del llom només amb dues pàgines
        ) { fullLlibre ->
            Row(
                Modifier
                    .fillMaxSize()
                    .background(a.tema.fons)
                    // ombra del plec central en vista de dues pàgines
                    .then(
                        if (dues) Modifier.drawBehind {
                            // Two 46 px gradients meet at the centre line, darkest at the fold.
                            val mig = size.width / 2
                            drawRect(
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.1f),
                                        Color.Black.copy(alpha = 0.22f)),
                                    startX = mig - 46f, endX = mig),
                                topLeft = Offset(mig - 46f, 0f), size = Size(46f, size.height))
                            drawRect(
                                Brush.horizontalGradient(
                                    listOf(Color.Black.copy(alpha = 0.22f), Color.Black.copy(alpha = 0.08f),
                                        Color.Transparent),
                                    startX = mig, endX = mig + 46f),
                                topLeft = Offset(mig, 0f), size = Size(46f, size.height))
                        } else Modifier
                    )
            ) {
                // Sheet n shows page n×columns and, in two-page view, the following page in the
                // right half.
                var pageNum = fullLlibre * columnesPantalla
                Pagina(pageNum, 0f)
                if (dues) {
                    pageNum++
                    Pagina(pageNum, ampleTot / 2)
                }
            }
        }
    }
}

/** Document PDF paginat: cada pàgina es mostra com una imatge a l'ample de la pantalla. */
@Composable
fun DocumentPaginat(
    doc: DocumentPdf,
    a: Ajustos,
    inicial: Int,
    nav: (NavPagines?) -> Unit,
    toca: (Float) -> Unit,
) {
    // Always holds the latest inicial; Paginador only reads it when its state is created.
    val paginaInicial by rememberUpdatedState(inicial)
    // Reset for each document.
    var passador by remember(doc) { mutableStateOf<Passador?>(null) }
    val navegacio = remember(passador) {
        // Each PDF page starts at (p, 0), giving NavPagines one sorted entry per page.
        passador?.let { NavPagines(it, List(doc.pagines) { p -> p to 0 }, true) }
    }
    LaunchedEffect(navegacio) { nav(navegacio) }
    DisposableEffect(Unit) { onDispose { nav(null) } }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Render width in physical pixels, never above 2400.
        val ampleFísic = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtMost(2400)
        // clau is the document and effect, so changing either restarts at the current inicial.
        Paginador(
            total = doc.pagines,
            inicial = paginaInicial,
            a = a,
            clau = doc to a.efecte,
            passador = { passador = it },
        ) { pag ->
            Box(
                Modifier
                    .fillMaxSize()
                    .background(a.tema.fons)
                    .pointerInput(Unit) { detectTapGestures { toca(it.x / size.width) } },
                contentAlignment = Alignment.Center
            ) {
                // Loaded per page and width; while null, a progress indicator is shown in its
                // place.
                val imatge by produceState<ImageBitmap?>(null, doc, pag, ampleFísic) {
                    carregaImatge(doc, pag, ampleFísic)
                }
                imatge?.let {
                    // The description numbers pages from one; the image is fitted inside the
                    // system bar insets with 30 dp kept at the bottom.
                    Image(it, "Pàgina ${pag + 1}", Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)
                            .padding(bottom = 30.dp), contentScale = ContentScale.Fit)
                } ?: CircularProgressIndicator(color = a.tema.suau)
            }
        }
    }
}

/** Mida, interlineat i marge automàtics segons l'amplada de la columna. */
fun ajustAutomatic(a: Ajustos, ample: Dp, escalaLletra: Float, estret: Boolean): Ajustos {
    // The margin steps up with the column width.
    val marge = when {
        ample.value < 400f -> 16
        ample.value < 600f -> 22
        ample.value < 900f -> 40
        else -> 52
    }
    // Narrow example: 360 dp gives marge 16, eix 328, car 36×0.52 = 18.72 and size ≈ 17.5 at font
    // scale 1. Wide: 700 dp gives marge 40, eix 700−80−72 = 548, car 31.2, size ≈ 17.6; at font
    // scale 1.3 it would be 13.5 and is raised to 15.
    val eix = ample.value - marge * 2 - (if (estret) 0 else 72)
    val car = (if (estret) 36f else 60f) * 0.52f
    return a.copy(
        mida = (eix / car / escalaLletra).coerceIn(15f, 22f),
        interlineat = if (estret) 1.45f else 1.55f,
        marge = marge,
    )
}

/** Títol del capítol on cau el bloc [bloc]. */
fun capitolDe(caps: List<Capitol>, bloc: Int): String? = caps.lastOrNull { it.bloc <= bloc }?.titol
