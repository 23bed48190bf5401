package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.TemaLectura

/**
 * Ajustos de lectura persistents: mida de lletra, interlineat, marge, tipografia, tema i comportament del lector.
 */
data class Ajustos(
    val mida: Float = 19f,
    val interlineat: Float = 1.55f,
    val marge: Int = 20,
    val font: String = "serif",
    val tema: TemaLectura = TemaLectura.NIT,
    val justificat: Boolean = true,
    val passaPagina: Boolean = true,
    val velocitatVeu: Float = 1.0f,
    val pagines: Boolean = true,
    val efecte: Efecte = Efecte.GIRAR,
    val fletxes: Boolean = true,
    val volum: Boolean = true,
    val sagnat: Boolean = true,
    val guionat: Boolean = true,
    val duesPagines: Boolean = true,
    val auto: Boolean = true,
) {
    /** Desa els ajustos a lector.txt, un valor per línia. */
    fun desa() = Plataforma.desaDada("lector.txt", listOf(
        mida, interlineat, marge, font, tema.name, justificat,
        passaPagina, velocitatVeu, pagines, efecte.name, fletxes, volum,
        sagnat, guionat, duesPagines, auto
    ).joinToString("\n"))

    companion object {
        /** Llegeix els ajustos desats del format pla o retorna els valors per defecte. */
        fun carrega(): Ajustos {
            // With no saved file, every field takes its default.
            val l = Plataforma.llegeixDada("lector.txt")?.lines() ?: return Ajustos()
            // Only read for its field values, which are the per-field fallbacks below.
            val d = Ajustos()
            // La tipografia també pot estar desada com a booleà: "true" és serif i "false" és sans.
            val f = l.getOrNull(3).let { when (it) { "true" -> "serif"; "false" -> "sans"; else -> it } }
            // Line order must match the list in desa, since each field is read by position. Every
            // field falls back on its own: a short file leaves the trailing fields at their
            // defaults, and an unparsable value, an unknown enum name, or a boolean other than
            // exactly "true" or "false" yields the default for that field only.
            return Ajustos(l.getOrNull(0)?.toFloatOrNull() ?: d.mida,
                l.getOrNull(1)?.toFloatOrNull() ?: d.interlineat,
                l.getOrNull(2)?.toIntOrNull() ?: d.marge,
                f ?: d.font,
                l.getOrNull(4)?.let { runCatching { TemaLectura.valueOf(it) }.getOrNull() } ?: d.tema,
                l.getOrNull(5)?.toBooleanStrictOrNull() ?: d.justificat,
                l.getOrNull(6)?.toBooleanStrictOrNull() ?: d.passaPagina,
                l.getOrNull(7)?.toFloatOrNull() ?: d.velocitatVeu,
                l.getOrNull(8)?.toBooleanStrictOrNull() ?: d.pagines,
                l.getOrNull(9)?.let { runCatching { Efecte.valueOf(it) }.getOrNull() } ?: d.efecte,
                l.getOrNull(10)?.toBooleanStrictOrNull() ?: d.fletxes,
                l.getOrNull(11)?.toBooleanStrictOrNull() ?: d.volum,
                l.getOrNull(12)?.toBooleanStrictOrNull() ?: d.sagnat,
                l.getOrNull(13)?.toBooleanStrictOrNull() ?: d.guionat,
                l.getOrNull(14)?.toBooleanStrictOrNull() ?: d.duesPagines,
                l.getOrNull(15)?.toBooleanStrictOrNull() ?: d.auto,
            )
        }
    }
}
