package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import cat.xoriguer.lectura.Plataforma

/**
 * Estadístiques de lectura: temps de lectura de cada dia, objectiu diari, ratxa i
 * llibres acabats. Desades en un fitxer simple (TSV) mitjançant la plataforma (o només
 * en memòria, si no hi ha fitxer).
 *
 * - [dies]: temps (segons) i pàgines per dia.
 * - [perLlibre]: temps acumulat per cada llibre (clau = camí).
 * - [acabats]: llibres marcats com a llegits, en ordre d'acabament (els més recents primer).
 * - [objectiuMinuts]: minuts diaris que vols llegir.
 */
class Estadistiques(private val fitxer: String? = "estadistiques.tsv") {

    val dies = mutableStateMapOf<Int, DiaLectura>()
    val perLlibre = mutableStateMapOf<String, Long>()
    val acabats = mutableStateListOf<LlibreAcabat>()
    var objectiuMinuts by mutableIntStateOf(20)

    /**
     * Loading happens before any use. With no file, everything stays in memory only.
     */
    init { carrega() }

    /** Dia local d'avui, segons la plataforma. */
    fun avui(): Int = Plataforma.diaLocal()

    /** Afegeix temps de lectura (en segons) al dia actual i al llibre indicat. */
    fun afegeixTemps(cami: String, segons: Long) {
        if (segons <= 0) return
        val dia = avui()
        val actual = dies[dia] ?: DiaLectura()
        dies[dia] = actual.copy(segons = actual.segons + segons)
        perLlibre[cami] = (perLlibre[cami] ?: 0L) + segons
        // Each change rewrites the whole file.
        desa()
    }

    /** Suma una pàgina llegida al dia actual. */
    fun afegeixPagina() {
        val dia = avui()
        val actual = dies[dia] ?: DiaLectura()
        dies[dia] = actual.copy(pagines = actual.pagines + 1)
        desa()
    }

    fun estaAcabat(cami: String) = acabats.any { it.cami == cami }

    fun marcaAcabat(l: Llibre) {
        if (estaAcabat(l.cami)) return
        // Inserting at 0 keeps newest first. carrega appends in file order, so the order survives
        // a save and reload.
        acabats.add(0, LlibreAcabat(l.cami, l.titol, l.autor, avui()))
        desa()
    }

    fun desmarcaAcabat(cami: String) {
        if (acabats.removeAll { it.cami == cami }) desa()
    }

    fun canviaObjectiu(minuts: Int) {
        // Out-of-range values are clamped, not rejected: 2 becomes 5, and 300 becomes 240.
        objectiuMinuts = minuts.coerceIn(5, 240)
        desa()
    }

    /** Migra el temps i la marca d'"acabat" d'un llibre del camí vell al camí nou. */
    fun canviaCami(vell: String, nou: String) {
        var canviat = false
        // If nou already has time, the two totals are added rather than replaced.
        perLlibre.remove(vell)?.let {
            perLlibre[nou] = (perLlibre[nou] ?: 0L) + it
            canviat = true
        }
        for (i in acabats.indices) {
            if (acabats[i].cami == vell) {
                acabats[i] = acabats[i].copy(cami = nou)
                canviat = true
            }
        }
        if (canviat) desa()
    }

    // --- Consultes ---

    /** Minuts llegits avui. */
    fun minutsAvui(): Int = ((dies[avui()]?.segons ?: 0L) / 60).toInt()

    /**
     * Ratxa: dies consecutius (cap enrere des d'avui) amb si més no un minut llegit. Si
     * avui encara no s'ha arribat a un minut complet i el dia anterior sí, la ratxa ja
     * continua de manera vàlida (no s'ha trencat).
     */
    fun ratxa(): Int {
        var dia = avui()
        // Today joins the streak only after a full minute (60 s). Before that, counting starts
        // from yesterday, so the streak doesn't drop to 0 early in the day. Example: 30 s today
        // with 60 s or more on each of the previous two days gives 2.
        if ((dies[dia]?.segons ?: 0L) < 60) dia -= 1 // avui encara no compta si s'ha llegit menys d'un minut
        var n = 0
        while ((dies[dia]?.segons ?: 0L) >= 60) {
            n++
            dia -= 1
        }
        return n
    }

    /** Temps total llegit (segons) de tota la vida. */
    fun segonsTotals(): Long = dies.values.sumOf { it.segons }

    /** Pàgines totals llegides de tota la vida. */
    fun paginesTotals(): Int = dies.values.sumOf { it.pagines }

    /** Els últims [n] dies, de més antic a més recent. */
    fun ultims(n: Int): List<Pair<Int, DiaLectura>> {
        val d = avui()
        // The range holds exactly n days and missing days read as zero. Example: n = 7 and today
        // 100 gives days 94..100. If n is 0 or less, the list is empty.
        return ((d - n + 1)..d).map { it to (dies[it] ?: DiaLectura()) }
    }

    /** Llibres acabats en l'any actual. */
    fun acabatsAquestAny(): Int {
        val any = Calendari.data(avui()).first
        return acabats.count { Calendari.data(it.dia).first == any }
    }

    // --- Persistència ---

    private fun carrega() {
        val nom = fitxer ?: return
        val contingut = Plataforma.llegeixDada(nom) ?: return
        // Unknown tags and lines with too few fields are skipped. Unreadable numbers fall back to
        // 0 rather than dropping the record.
        contingut.lines().forEach { linia ->
            val c = linia.split('\t')
            when (c.getOrNull(0)) {
                "O" -> c.getOrNull(1)?.toIntOrNull()?.let { objectiuMinuts = it }
                "D" -> if (c.size >= 4) {
                    val dia = c[1].toIntOrNull()
                    if (dia != null) dies[dia] = DiaLectura(c[2].toLongOrNull() ?: 0L, c[3].toIntOrNull() ?: 0)
                }
                "L" -> if (c.size >= 3) perLlibre[c[1]] = c[2].toLongOrNull() ?: 0L
                "A" -> if (c.size >= 5) {
                    // Stored field order is cami, dia, titol, autor, unlike the constructor's. An
                    // empty author field comes back as null, matching how desa writes a null
                    // author.
                    acabats.add(LlibreAcabat(c[1], c[3], c[4].ifEmpty { null }, c[2].toIntOrNull() ?: 0))
                }
            }
        }
    }

    private fun desa() {
        val nom = fitxer ?: return
        // Tabs and newlines in text would shift fields or split records when the file is read
        // back.
        fun neteja(s: String) = s.replace('\t', ' ').replace('\n', ' ')
        val sb = StringBuilder()
        sb.append("O\t").append(objectiuMinuts).append('\n')
        dies.entries.sortedBy { it.key }.forEach { (d, v) ->
            sb.append("D\t").append(d).append('\t').append(v.segons).append('\t').append(v.pagines).append('\n')
        }
        perLlibre.forEach { (k, v) -> sb.append("L\t").append(neteja(k)).append('\t').append(v).append('\n') }
        acabats.forEach { a ->
            sb.append("A\t").append(neteja(a.cami)).append('\t').append(a.dia).append('\t')
                .append(neteja(a.titol)).append('\t').append(neteja(a.autor ?: "")).append('\n')
        }
        Plataforma.desaDada(nom, sb.toString())
    }
}
