package cat.xoriguer.lectura

import java.util.zip.ZipFile

/** [ArxiuZip] sobre [java.util.zip.ZipFile]. */
internal class ZipAndroid(private val zip: ZipFile) : ArxiuZip {
    override val noms: List<String> =
        zip.entries().asSequence().filterNot { it.isDirectory }.map { it.name }.toList()

    /** null si l'entrada no hi és o no es pot llegir. */
    override fun llegeix(nom: String): ByteArray? = runCatching {
        zip.getEntry(nom)?.let { e -> zip.getInputStream(e).use { it.readBytes() } }
    }.getOrNull()

    override fun tanca() = zip.close()
}
