package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.text

/**
 * Comprovació de versions noves: llegeix la fitxa de la darrera versió del web de l'app i la
 * compara amb la d'aquesta còpia. La versió que l'usuari ha descartat es desa a
 * actualitzacions.txt.
 */
object Actualitzacions {
    const val VERSIO = "0.7.3"
    private const val WEB = "https://lector.example/versio.json"

    /** La darrera comprovació feta bé en aquesta execució; sense forçar, no es torna a baixar. */
    private var darrera: Result<VersioNova?>? = null

    /** La versió que l'usuari ha amagat amb «×»; null si cap. */
    val ignorada: String?
        get() = Plataforma.llegeixDada("actualitzacions.txt")?.trim()?.ifEmpty { null }

    fun setIgnorada(versio: String?) = Plataforma.desaDada("actualitzacions.txt", versio.orEmpty())

    /** La versió publicada si és més nova que aquesta, o null. Llança si no es pot comprovar. */
    suspend fun comprova(forcat: Boolean = false): VersioNova? {
        if (!forcat) darrera?.let { return it.getOrThrow() }
        val r = runCatching {
            val j = Json.llegeix(Plataforma.descarrega(WEB).decodeToString())
            val versio = j.text("versio") ?: error("Fitxa de versió sense versió")
            VersioNova(versio, j.text("notes").orEmpty(), j.text("baixada").orEmpty(), j.text("pagina").orEmpty())
                .takeIf { compara(versio, VERSIO) > 0 }
        }
        // A failed or cancelled check is not kept, so the next one tries again.
        if (r.isSuccess) darrera = r
        return r.getOrThrow()
    }

    /** Compara dues versions per parts numèriques: "0.10" és més nova que "0.9". */
    fun compara(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
