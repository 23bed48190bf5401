package cat.xoriguer.lectura.pantalles

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

/** Estat del passador de pàgines: porta les pàgines i la direcció de gir. */
class EstatFulles(
    pagines: Int,
    inicial: Int,
) : Passador {

    /** Nombre total de pàgines del passador. */
    var total by mutableIntStateOf(pagines)

    /**
     * With no pages the index stays 0.
     */
    private var actualValue by mutableIntStateOf(inicial.coerceIn(0, (pagines - 1).coerceAtLeast(0)))

    /** Índex de la pàgina actual. */
    override val actual: Int get() = actualValue

    /** Direcció del gir en curs: +1 cap endavant, -1 cap enrere, 0 quiet. */
    var direccio by mutableIntStateOf(0)
        private set

    /** Mida de la fulla: amplada a x, alçada a y. */
    var mida by mutableStateOf(Offset(1f, 1f))

    /** Posició del llom com a fracció de l'amplada. */
    var llom by mutableFloatStateOf(0f)

    /** Punt on és ara el cantó que es gira. */
    var punt by mutableStateOf(Offset.Zero)
        private set

    /** Si el gir es fa pel cantó de baix. */
    var baix by mutableStateOf(true)
        private set

    private var arrossega: Offset? = null
    private val progress = Animatable(0f)

    private val w get() = mida.x
    private val h get() = mida.y
    private val lx get() = llom * w
    private fun cantonada() = Offset(w, if (baix) h else 0f)
    private fun girada() = Offset(2f * lx - w, if (baix) h else 0f)

    private fun cami(x: Float): Offset {
        val ch = h * 0.12f
        // The arc rises up to 12% of the height and is highest at x = 0.5.
        val y = if (baix) h - ch * sin(PI.toFloat() * x) else ch * sin(PI.toFloat() * x)
        return limita(Offset(w - 2f * (w - lx) * x, y))
    }

    private fun limita(pIn: Offset): Offset {
        var p = pIn
        val eix = Offset(lx, if (baix) h else 0f)
        val dv = p - eix
        val da = w - lx
        // Keeps the corner within w − lx of the spine on the turning edge, then within the page
        // diagonal of the opposite spine end.
        if (dv.getDistance() > da) p = eix + dv * (da / dv.getDistance())
        val eix2 = Offset(lx, if (baix) 0f else h)
        val r2 = hypot(w - lx, h)
        val dv2 = p - eix2
        if (dv2.getDistance() > r2) p = eix2 + dv2 * (r2 / dv2.getDistance())
        return p
    }

    /** Mostra la pàgina [p] (amb animació si [anima]). */
    override suspend fun ves(p: Int, anima: Boolean) {
        val dest = p.coerceIn(0, (total - 1).coerceAtLeast(0))
        // Jumps of more than one page, or no animation, switch at once and clear any turn.
        if (!anima || dest == actual || abs(dest - actual) > 1) {
            direccio = 0; actualValue = dest; return
        }
        // A turn already running is not interrupted.
        if (direccio != 0) return
        baix = true
        if (dest <= actual) {
            direccio = -1
            progress.snapTo(1f)
            punt = cami(1f)
            progress.animateTo(0f, tween(700, easing = FastOutSlowInEasing)) {
                punt = cami(value)
            }
        } else {
            direccio = 1
            progress.snapTo(0f)
            progress.animateTo(1f, tween(700, easing = FastOutSlowInEasing)) {
                punt = cami(value)
            }
        }
        // The index changes only after the animation ends.
        actualValue = dest
        direccio = 0
    }

    /** Comença un arrossegat: tria direcció i cantó per la posició del dit. */
    fun comenca(o: Offset) {
        if (direccio != 0) return
        baix = o.y > h / 2f
        arrossega = o
        val meitat = if (llom > 0f) lx else w / 2f
        when {
            o.x > meitat && actual < total - 1 -> { direccio = 1; punt = cantonada() }
            o.x <= meitat && actual > 0 -> { direccio = -1; punt = girada() }
            else -> arrossega = null
        }
    }

    /** Mou el cantó de la fulla amb el dit. */
    fun mou(o: Offset) {
        val a = arrossega ?: return
        punt = if (direccio == 1) {
            limita(cantonada() + (o - a))
        } else {
            // Backward drags mirror the finger horizontally and follow it vertically at half
            // speed.
            limita(Offset(2f * o.x - w, (if (baix) h else 0f) + (o.y - a.y) * 0.5f))
        }
    }

    /** Acaba l'arrossegat: salta de pàgina o torna en arrere. */
    suspend fun acaba() {
        if (arrossega == null) return
        arrossega = null
        // Share of the path from the corner (x = w) to the turned spot (x = 2·lx − w). With w =
        // 100 and llom = 0, punt.x = 50 gives 0.25.
        val completat = ((w - punt.x) / (2f * (w - lx))).coerceIn(0f, 1f)
        // A forward turn commits past a quarter. A backward one starts at 1, so it commits once
        // dragged below 0.75.
        val salta = if (direccio == 1) completat > 0.25f else completat < 0.75f
        val desti = if (salta == (direccio == 1)) girada() else cantonada()
        val anim = Animatable(punt, Offset.VectorConverter)
        anim.animateTo(desti, tween(350, easing = FastOutSlowInEasing)) { punt = limita(value) }
        if (salta) actualValue = actual + direccio
        direccio = 0
    }
}
