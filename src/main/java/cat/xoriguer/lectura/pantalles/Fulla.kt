/*
 * Renders a paged view in which dragging turns a page with a folded-corner effect. Fulles composes
 * up to three pages around the current index, and each page records its drawing into its own
 * graphics layer instead of drawing directly. The container's draw pass then paints either the
 * current layer alone or a fold built by fullaDoblegada from two of those layers, chosen by
 * estat.direccio. Drag start, move and end are passed to EstatFulles, which supplies the fold
 * point and corner, and the draw pass writes the canvas size back into it. fullaDoblegada cuts the
 * page along the perpendicular bisector of corner and touch point, using retalla to clip and
 * reflex to mirror.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Mostra les pàgines i, mentre s'arrossega, l'efecte de la fulla girant-se.
 *
 * Les pàgines anterior, actual i següent es graven en capes. Sense gir es pinta la capa
 * actual; amb gir es pinta la fulla doblegada sobre la pàgina que queda a sota.
 */
@Composable
fun Fulles(
    estat: EstatFulles,
    paper: Color,
    tinta: Color,
    modifier: Modifier = Modifier,
    llom: Float = 0f,
    pagina: @Composable (Int) -> Unit,
) {
    // Copied into the state on every composition, so the state always sees the current spine
    // fraction.
    estat.llom = llom
    val capaAnterior = rememberGraphicsLayer()
    val capaActual = rememberGraphicsLayer()
    val capaSeguent = rememberGraphicsLayer()
    val capaGiratoria = rememberGraphicsLayer()
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(estat) {
                // The scope lets the non-suspending end and cancel callbacks launch estat.acaba().
                coroutineScope {
                    detectDragGestures(
                        onDragStart = { inici ->
                            estat.comenca(inici)
                        },
                        onDragEnd = {
                            launch {
                                estat.acaba()
                            }
                        },
                        onDragCancel = {
                            launch {
                                estat.acaba()
                            }
                        },
                        onDrag = { canvis, _ ->
                            canvis.consume()
                            estat.mou(canvis.position)
                        },
                    )
                }
            }
            .drawWithContent {
                // Written during drawing, so the state learns the canvas size only once a frame
                // has been drawn.
                estat.mida = Offset(size.width, size.height)
                // Recording the content runs the children's draw passes, which fill the three page
                // layers before they are painted below; the content itself is never drawn to the
                // screen here.
                capaGiratoria.record { this@drawWithContent.drawContent() }
                // Back-of-page tint: the paper colour moved 6% toward the ink colour.
                val revers = lerp(paper, tinta, 0.06f)
                when (estat.direccio) {
                    0 -> {
                        drawLayer(capaActual)
                    }
                    1 -> {
                        // Forward turn: the current page folds over the next one. The corner is on
                        // the right edge, at the bottom or the top according to estat.baix, and
                        // llom is scaled from a width fraction to pixels.
                        fullaDoblegada(capaActual, capaSeguent, estat.punt, Offset(size.width, if (estat.baix) size.height else 0f), revers, llom * size.width)
                    }
                    else -> {
                        // Any other direction folds the previous page back over the current one.
                        fullaDoblegada(capaAnterior, capaActual, estat.punt, Offset(size.width, if (estat.baix) size.height else 0f), revers, llom * size.width)
                    }
                }
            },
    ) {
        val i = estat.actual
        if (i > 0) {
            key(i - 1) {
                // The key ties each page's composition to its index, so its state moves with the
                // page when actual changes. Pages at the ends are not composed, so their layers
                // keep their previous recording.
                Box(Modifier.fillMaxSize().drawWithContent { capaAnterior.record { this@drawWithContent.drawContent() } }) {
                    pagina(i - 1)
                }
            }
        }
        if (i < estat.total - 1) {
            key(i + 1) {
                Box(Modifier.fillMaxSize().drawWithContent { capaSeguent.record { this@drawWithContent.drawContent() } }) {
                    pagina(i + 1)
                }
            }
        }
        key(i) {
            Box(Modifier.fillMaxSize().drawWithContent { capaActual.record { this@drawWithContent.drawContent() } }) {
                pagina(i)
            }
        }
    }
}

/**
 * Pinta la fulla `a` doblegada de manera que la cantonada `c` arriba al punt `p`, amb `b` a sota.
 * Amb `llom` positiu, la cara girada mostra `b` emmirallada respecte al llom; si no, mostra `a`
 * reflectida i tenyida amb `revers`.
 */
fun DrawScope.fullaDoblegada(
    a: GraphicsLayer,
    b: GraphicsLayer,
    p: Offset,
    c: Offset,
    revers: Color,
    llom: Float = 0f,
) {
    // Worked example: with w = 400 and h = 600, c = (400,600) and p = (200,600) give dist = 200,
    // dir = (1,0) and a vertical fold line at x = 300.
    val w = size.width
    val h = size.height
    val deCantonada = c - p
    val dist = deCantonada.getDistance()
    // Below one pixel the fold would have no direction to normalise, so the page is drawn flat.
    if (dist < 1f) {
        drawLayer(a)
        return
    }
    val dir = deCantonada / dist
    val lligadura = (p + c) / 2f
    val rectangle = listOf(Offset(0f, 0f), Offset(w, 0f), Offset(w, h), Offset(0f, h))
    // A vertex exactly on the fold line goes only to the back zone, because the two tests use <=
    // and >.
    val zonaDarrere = retalla(rectangle) { costat(lligadura, dir, it) <= 0f }
    val zonaDavant = retalla(rectangle) { costat(lligadura, dir, it) > 0f }
    // The strip beyond the fold, on the corner's side, is mirrored onto p's side; in the example,
    // x in 300..400 lands on 200..300.
    val zonaGiratoria = zonaDavant.map { reflex(dir, lligadura, it) }
    drawLayer(b)
    // Shadow width: in the example min(70, 48) = 48 pixels, and it is never less than 6.
    val ombra = minOf(dist * 0.35f, w * 0.12f).coerceAtLeast(6f)
    if (zonaDavant.size >= 3) {
        val camiZonaDavant = cami(zonaDavant)
        drawPath(camiZonaDavant, Brush.linearGradient(listOf(Color.Black.copy(alpha = 0.45f), Color.Transparent), start = lligadura, end = lligadura + dir * ombra))
    }
    if (zonaDarrere.size >= 3) {
        val camiZonaDarrere = cami(zonaDarrere)
        // The flat part of a is drawn only on p's side, darkening toward the fold over 1.4 times
        // the shadow width.
        clipPath(camiZonaDarrere) {
            drawLayer(a)
            drawRect(Brush.linearGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.16f)), start = lligadura - dir * (ombra * 1.4f), end = lligadura))
        }
    }
    if (zonaGiratoria.size >= 3) {
        val camiZonaGiratoria = cami(zonaGiratoria)
        clipPath(camiZonaGiratoria) {
            val dx = dir.x
            val dy = dir.y
            val distanciaLinia = lligadura.x * dx + lligadura.y * dy
            // Reflexió respecte a la línia de doblec
            val reflex = Matrix().apply {
                values[Matrix.ScaleX] = 1f - 2f * dx * dx
                values[Matrix.SkewX] = -2f * dx * dy
                values[Matrix.TranslateX] = 2f * distanciaLinia * dx
                values[Matrix.SkewY] = -2f * dx * dy
                values[Matrix.ScaleY] = 1f - 2f * dy * dy
                values[Matrix.TranslateY] = 2f * distanciaLinia * dy
            }
            // With a spine, the flap shows page b, combined with a mirror about x = llom (x' =
            // 2·llom − x).
            if (llom > 0f) {
                val miraLlom = Matrix().apply {
                    values[Matrix.ScaleX] = -1f
                    values[Matrix.TranslateX] = 2f * llom
                }
                val paginaDret = Matrix(miraLlom.values.copyOf())
                paginaDret *= reflex
                withTransform({ transform(paginaDret) }) {
                    drawLayer(b)
                }
            } else {
                withTransform({ transform(reflex) }) {
                    drawLayer(a)
                }
                // A 90% opaque tint over the reflected page, so only a faint trace of a shows
                // through the back.
                drawRect(revers.copy(alpha = 0.9f))
            }
            // Crease shading runs from the fold across half of dist: dark at the crease, a
            // highlight at 18%, clear from 55%, and slightly dark at the far end.
            drawRect(
                Brush.linearGradient(
                    0.00f to Color.Black.copy(alpha = 0.22f),
                    0.18f to Color.White.copy(alpha = 0.10f),
                    0.55f to Color.Transparent,
                    1.00f to Color.Black.copy(alpha = 0.08f),
                    start = lligadura,
                    end = lligadura - dir * (dist / 2f),
                ),
            )
        }
    }
}

/**
 * Signed distance of q from the line through p that is perpendicular to dir; it is positive on
 * dir's side when dir is a unit vector.
 */
private fun costat(p: Offset, dir: Offset, q: Offset): Float {
    val d = q - p
    return d.x * dir.x + d.y * dir.y
}

/**
 * Example: dir = (1,0) and p = (300,0) send q = (350,50) to (250,50).
 */
private fun reflex(dir: Offset, p: Offset, q: Offset): Offset = q - dir * (2f * costat(p, dir, q))

/**
 * Joins the vertices in order and closes the outline; the callers only pass lists of three or more
 * points.
 */
private fun cami(vertexs: List<Offset>): Path = Path().apply {
    vertexs.forEachIndexed { i, v ->
        if (i == 0) {
            moveTo(v.x, v.y)
        } else {
            lineTo(v.x, v.y)
        }
    }
    close()
}

/** Retalla un polígon al semiplà `dins`; els talls amb la vora es troben per bisecció. */
private fun retalla(poligon: List<Offset>, dins: (Offset) -> Boolean): List<Offset> {
    // The rectangle is convex and is cut by a single line, so the result has 0, 3, 4 or 5
    // vertices; callers skip anything under 3.
    val sortida = mutableListOf<Offset>()
    for (i in poligon.indices) {
        val a = poligon[i]
        val b = poligon[(i + 1) % poligon.size]
        val aDins = dins(a)
        val bDins = dins(b)
        if (aDins) sortida.add(a)
        // The edge crosses the boundary, so a new vertex is added between a and b.
        if (aDins != bDins) {
            var baix = 0f
            var amunt = 1f
            // Each step keeps the invariant that the point at baix is on a's side; 24 halvings
            // shrink the interval to 2⁻²⁴ of the edge length.
            repeat(24) {
                val mig = (baix + amunt) / 2f
                if (dins(a + (b - a) * mig) == aDins) baix = mig else amunt = mig
            }
            sortida.add(a + (b - a) * ((baix + amunt) / 2f))
        }
    }
    return sortida
}
