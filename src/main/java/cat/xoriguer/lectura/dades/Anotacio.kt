package cat.xoriguer.lectura.dades

import kotlin.time.Instant

/**
 * Una anotació de lectura.
 *
 * La ubicació és un rang de caràcters dins d'un bloc de text:
 * des del caràcter [inici] fins a [fi] (exclusiu) comptats dins del [bloc]. Quan l'anotació
 * ocupa més d'un bloc, a més del bloc d'inici hi ha [blocFi] i el final queda a [fi].
 */
data class Anotacio(
    val id: String,
    /** Llibre al qual pertany l'anotació. */
    val cami: String,
    /** Títol del llibre. */
    val titolLlibre: String,
    /** Autor, quan el llibre en té. */
    val autor: String?,
    val tipus: TipusAnotacio,
    /** Índex del bloc on comença l'anotació. */
    val bloc: Int,
    /** Inici dins del bloc d'origen, en caràcters. */
    val inici: Int,
    /** Fi dins del bloc final, exclusiu, en caràcters. */
    val fi: Int,
    val text: String,
    /** Nota de l'anotació, si en té. Buida si no. */
    val nota: String,
    val color: ColorCita,
    /** Instant de creació, ms des de l'època Unix. */
    val data: Long,
    /** Posició dins del llibre en el moment de crear l'anotació. */
    val percent: Float,
    /** Índex del bloc on acaba l'anotació (si val igual que [bloc], un sol bloc). */
    val blocFi: Int = bloc,
) {
    val teNota: Boolean get() = nota.isNotBlank()

    /**
     * Fragment d'aquesta anotació que cau dins el bloc [b] de llargada [llarg], o `null` si el
     * bloc no toca l'anotació. Retalla l'anotació si comença i acaba en blocs diferents.
     */
    fun trosA(b: Int, llarg: Int): IntRange? {
        if (b < bloc || b > blocFi) return null
        val iniciTros = if (b == bloc) inici else 0
        // Inner blocks are taken whole. With bloc 2, inici 5, blocFi 4 and fi 3, block 2 gives 5
        // until llarg, block 3 gives 0 until llarg, and block 4 gives 0 until 3.
        val fiTros = if (b == blocFi) fi else llarg
        // A fragment with no characters, such as an annotation ending at 0 in its last block,
        // gives null, not an empty range.
        return if (iniciTros < fiTros) iniciTros until fiTros else null
    }

    /** Data de creació curta "dd/MM/yyyy" en UTC. */
    fun dataCurta(): String {
        val iso = Instant.fromEpochMilliseconds(data).toString()   // "yyyy-MM-ddThh:mm:ss...Z"
        // These fixed offsets hold only for a four-digit year in the ISO-8601 text.
        val dia = iso.substring(8, 10)
        val mes = iso.substring(5, 7)
        val any = iso.substring(0, 4)
        return "$dia/$mes/$any"
    }
}
