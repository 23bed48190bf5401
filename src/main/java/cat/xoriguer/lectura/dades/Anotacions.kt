/*
 * Keeps every annotation in an observable in-memory list, loaded through Plataforma from a
 * tab-separated file and rewritten in full after each change. Each line holds fourteen escaped
 * fields; deLinia also accepts older lines without the last field and drops any line it cannot
 * parse. nova always saves, while actualitza, esborra and canviaCami match entries by id or path
 * and save only when something matched. recarrega discards memory and rereads the file, and with a
 * null file name nothing is read or written.
 */
package cat.xoriguer.lectura.dades

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cat.xoriguer.lectura.Plataforma
import kotlin.random.Random
import kotlin.time.Clock

/**
 * Biblioteca d'anotacions (cites + marcadors), separada dels llibres.
 * Es persisteix com a un sol fitxer TSV (una anotació per línia).
 */
class Anotacions(private val fitxer: String? = "anotacions.tsv") {
    /**
     * A snapshot list, so Compose readers recompose whenever an annotation is added, replaced or
     * removed.
     */
    val totes: SnapshotStateList<Anotacio> = mutableStateListOf<Anotacio>()

    init {
        fitxer?.let { nom ->
            Plataforma.llegeixDada(nom)?.let { text ->
                totes += text.lineSequence().mapNotNull(Companion::deLinia).toList()
            }
        }
    }

    /** Totes les anotacions d'un llibre. */
    fun deLlibre(cami: String): List<Anotacio> = totes.filter { it.cami == cami }

    /** Crea i desa una anotació (cita o marcador). */
    fun nova(
        llibre: Llibre,
        tipus: TipusAnotacio,
        bloc: Int,
        inici: Int,
        fi: Int,
        text: String,
        color: ColorCita = ColorCita.GROC,
        nota: String = "",
        percent: Float = 0f,
        blocFi: Int = bloc,
    ): Anotacio {
        val ara = Clock.System.now().toEpochMilliseconds()
        // The id joins the creation milliseconds with a random base-36 suffix below 2^30, so two
        // annotations made in the same millisecond still get distinct ids. blocFi is clamped so a
        // range never ends before its start; for example, bloc 5 with blocFi 3 is stored as 5.
        val a = Anotacio(
            id = "$ara-${Random.nextInt(1 shl 30).toString(36)}",
            cami = llibre.cami,
            titolLlibre = llibre.titol,
            autor = llibre.autor,
            tipus = tipus,
            bloc = bloc,
            inici = inici,
            fi = fi,
            text = text,
            nota = nota,
            color = color,
            data = ara,
            percent = percent,
            blocFi = blocFi.coerceAtLeast(bloc),
        )
        totes += a
        desa()
        return a
    }

    fun actualitza(a: Anotacio) {
        val i = totes.indexOfFirst { it.id == a.id }
        // Assigning by index keeps the annotation's position in the list and in the file.
        if (i >= 0) { totes[i] = a; desa() }
    }

    fun esborra(a: Anotacio) {
        if (totes.removeAll { it.id == a.id }) desa()
    }

    /** Re-vincula les anotacions d'un llibre que ha canviat de ruta. */
    fun canviaCami(vell: String, nou: String) {
        var trobat = false
        for (i in totes.indices) {
            // copy changes only the path, so ids, text and colours survive a book being moved.
            if (totes[i].cami == vell) { totes[i] = totes[i].copy(cami = nou); trobat = true }
        }
        if (trobat) desa()
    }

    /** Torna a llegir la biblioteca i descarta l'estat en memòria. */
    fun recarrega() {
        // Clearing first means a missing or unreadable file leaves the list empty rather than
        // stale.
        totes.clear()
        fitxer?.let { nom ->
            Plataforma.llegeixDada(nom)?.let { text ->
                totes += text.lineSequence().mapNotNull(Companion::deLinia).toList()
            }
        }
    }

    /** El marcador que ja pugui tenir el llibre en aquest bloc concret. */
    fun marcador(cami: String, bloc: Int): Anotacio? =
        totes.firstOrNull { it.cami == cami && it.tipus == TipusAnotacio.MARCADOR && it.bloc == bloc }

    private fun desa() {
        // The whole list is written each time, one line per annotation, which is why esc must turn
        // newlines inside fields into escapes.
        fitxer?.let { Plataforma.desaDada(it, totes.joinToString("\n") { a -> aLinia(a) }) }
    }

    companion object {
        /**
         * Backslashes are escaped first; otherwise the backslashes added for tabs and newlines
         * would be doubled. Carriage returns are dropped rather than escaped.
         */
        private fun esc(s: String) = s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "")
        private fun desc(s: String): String {
            val sb = StringBuilder()
            var i = 0
            while (i < s.length) {
                val c = s[i]
                // A backslash followed by t or n is decoded, and any other escaped character is
                // kept as is, so an escaped backslash becomes one backslash. A lone backslash at
                // the end is copied literally.
                if (c == '\\' && i + 1 < s.length) {
                    sb.append(
                        when (s[i + 1]) {
                            't' -> '\t'
                            'n' -> '\n'
                            else -> s[i + 1]
                        },
                    )
                    i += 2
                } else {
                    sb.append(c); i++
                }
            }
            return sb.toString()
        }

        /**
         * The field order is the file format, and deLinia reads the same indices, so both must
         * change together.
         */
        fun aLinia(a: Anotacio): String = listOf(
            a.id, a.cami, a.titolLlibre, a.autor ?: "", a.tipus.name, a.bloc, a.inici, a.fi,
            a.text, a.nota, a.color.name, a.data, a.percent, a.blocFi,
        ).joinToString("\t") { esc(it.toString()) }

        /**
         * Parser tolerant a corrupció del fitxer: capturem qualsevol Throwable
         * (no només Exception) perquè una anotació malmesa no faci fallar
         * la lectura de tota la biblioteca.
         */
        fun deLinia(l: String): Anotacio? {
            if (l.isBlank()) return null
            return try {
                // Real tabs can only be separators, because esc turned tabs inside values into
                // escapes before writing.
                val c = l.split('\t').map(::desc)
                Anotacio(
                    id = c[0], cami = c[1], titolLlibre = c[2], autor = c[3].ifEmpty { null },
                    tipus = TipusAnotacio.valueOf(c[4]), bloc = c[5].toInt(), inici = c[6].toInt(),
                    fi = c[7].toInt(), text = c[8], nota = c[9], color = ColorCita.valueOf(c[10]),
                    data = c[11].toLong(), percent = c[12].toFloat(),
                    // Compatible amb anotacions sense `blocFi`.
                    blocFi = c.getOrNull(13)?.toIntOrNull() ?: c[5].toInt(),
                )
            } catch (t: Throwable) {
                // A missing column, an unknown enum name or a bad number discards only this line.
                null
            }
        }

        /** Exportació a text net: agrupada per llibre, cites en blockquote i notes amb ✎. */
        fun comText(llista: List<Anotacio>): String = llista
            .groupBy { it.cami }
            .values
            .joinToString("\n\n") { grup ->
                buildString {
                    // groupBy keeps books in order of first appearance, and the first annotation
                    // of each group supplies the heading's title and author.
                    val first = grup.first()
                    append("# ").append(first.titolLlibre)
                    first.autor?.let { append(" — ").append(it) }
                    append("\n")
                    // The sort is stable, so annotations in the same block keep their list order.
                    grup.sortedBy { it.bloc }.forEach { a ->
                        append("\n")
                        if (a.tipus == TipusAnotacio.MARCADOR) {
                            append("🔖 ").append(a.text).append("\n")
                        } else {
                            append("> ").append(a.text).append("\n")
                            if (a.teNota) append("✎ ").append(a.nota).append("\n")
                        }
                    }
                }.trimEnd()
            }
    }
}
