package cat.xoriguer.lectura

import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.min

/** Operacions de sistema de fitxers i xarxa sobre la JVM. */
object Jvm {
    /**
     * Sent as User-Agent on every request, including each redirect hop.
     */
    const val AGENT = "LecturaXoriguer/0.2 (+https://app.example)"

    suspend fun descarrega(url: String): ByteArray = withContext(Dispatchers.IO) {
        // Segueix les redireccions a mà (com a màxim 6), reenviant l'agent a cada salt.
        var actual = url
        // At most six requests, so five redirects are followed; a sixth redirect ends in "Massa
        // redireccions".
        repeat(6) {
            val connexio = URI(desti(actual)).toURL().openConnection() as HttpURLConnection
            // Redirects are handled here so the agent header is set again on each hop and the
            // count stays bounded.
            connexio.instanceFollowRedirects = false
            connexio.connectTimeout = 20_000
            connexio.readTimeout = 90_000
            connexio.setRequestProperty("User-Agent", AGENT)
            try {
                val codi = connexio.responseCode
                when {
                    codi in 300..399 -> {
                        val desti = connexio.getHeaderField("Location")
                            ?: error("Redirecció sense destí")
                        actual = URI(actual).resolve(desti).toString()
                    }
                    codi in 200..299 -> return@withContext connexio.inputStream.use { it.readBytes() }
                    else -> error("El servidor ha respost $codi")
                }
            } finally {
                // Runs on every exit, including after the body is read and when an error is
                // thrown.
                connexio.disconnect()
            }
        }
        error("Massa redireccions")
    }

    /**
     * Amb la propietat del sistema «lectura.servidor» (o la variable d'entorn LECTURA_SERVIDOR),
     * cada petició va a aquest servidor, amb l'amfitrió i el camí originals al camí:
     * https://www.gutenberg.org/ebooks/1.epub3.images passa a {servidor}/www.gutenberg.org/ebooks/1.epub3.images.
     * Sense la propietat, l'adreça no canvia.
     */
    private fun desti(url: String): String {
        val servidor = System.getProperty("lectura.servidor") ?: System.getenv("LECTURA_SERVIDOR") ?: return url
        val u = URI(url)
        return servidor.trimEnd('/') + "/" + u.host + u.rawPath.orEmpty() + (u.rawQuery?.let { "?$it" } ?: "")
    }

    @Throws(FileNotFoundException::class)
    fun escriu(cami: String, bytes: ByteArray) {
        // Parent folders are created first; an existing file is overwritten.
        File(cami).apply { parentFile?.mkdirs() }.writeBytes(bytes)
    }

    fun creaCarpeta(cami: String) {
        File(cami).mkdirs()
    }

    /** Canvia el nom deixant el document a la mateixa carpeta. Retorna la ruta nova, o
     * null si el nou ja existeix, el nom queda buit o l'operació falla. */
    fun reanomena(cami: String, nouNom: String): String? {
        val origen = File(cami)
        // Characters forbidden in file names become "_": "a/b?.pdf" gives "a_b_.pdf". A name of
        // only spaces trims to empty.
        val net = nouNom.replace(Regex("""[\\/:*?"<>|]"""), "_").trim()
        if (net.isEmpty()) return null
        val desti = File(origen.parentFile, net)
        // An existing file is never overwritten.
        if (desti.exists()) return null
        return if (origen.renameTo(desti)) desti.absolutePath else null
    }

    /** Mou el document a [carpeta]. Retorna la ruta nova, o null si ja hi ha un document
     * amb el mateix nom a destí o l'operació falla. */
    fun mou(cami: String, carpeta: String): String? {
        val origen = File(cami)
        val dir = File(carpeta).apply { mkdirs() }
        val desti = File(dir, origen.name)
        if (desti.exists()) return null
        // renameTo can fail, for example across file systems, so copy and delete are tried
        // instead.
        if (origen.renameTo(desti)) return desti.absolutePath
        // Si rename falla, es mou per còpia i esborrat; si l'original no s'esborra, la còpia
        // tampoc queda.
        return runCatching {
            origen.copyTo(desti)
            if (origen.delete()) desti.absolutePath else { desti.delete(); null }
        }.getOrNull()
    }

    fun esborra(cami: String) = File(cami).delete()

    /** Els primers i els darrers [mida] octets del fitxer, o null si no es pot llegir. */
    fun extrems(cami: String, mida: Int): Pair<ByteArray, ByteArray>? = runCatching {
        RandomAccessFile(cami, "r").use { raf ->
            val longitud = raf.length()
            // Capped at the file length: with 100 bytes and mida 4096, both arrays hold the whole
            // file. An empty file gives two empty arrays.
            val n = min(mida.toLong(), longitud).toInt()
            val inici = ByteArray(n).also { raf.readFully(it) }
            val final = ByteArray(n).also {
                raf.seek(longitud - n)
                raf.readFully(it)
            }
            inici to final
        }
    }.getOrNull()

    /**
     * Days since 1970-01-01 in the device's default time zone.
     */
    fun diaLocal(): Int = LocalDate.now().toEpochDay().toInt()
}
