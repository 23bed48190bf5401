/*
 * Presents a comic archive as pages, where each page is one image entry of the zip, sorted in
 * natural order ignoring case and decoded on demand. portada returns the raw bytes of the first
 * image, and tanca closes the archive.
 */
package cat.xoriguer.lectura.formats

import androidx.compose.ui.graphics.ImageBitmap
import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.DocumentPdf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.decodeToImageBitmap

// --- Comics --------------------------------------------------------------

class Comic(private val zip: ArxiuZip) : DocumentPdf {
    val imatges: List<String> = zip.noms
        .filter {
            // Skips entries under __MACOSX and keeps only the listed image extensions, lowercased
            // before the check.
            !it.startsWith("__MACOSX") && it.substringAfterLast('.')
                .lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp")
        }
        .sortedWith { a, b ->
            ordreNatural.compare(a.lowercase(), b.lowercase())
        }
    override val pagines: Int =
        imatges.size
    private val mutex = Mutex()
    override suspend fun pagina(index: Int, ample: Int): ImageBitmap? =
        withContext(Dispatchers.Default) {
            // The mutex serialises archive reads while decoding happens outside it; a missing
            // entry or a decoding failure yields null.
            val bytes = mutex.withLock {
                zip.llegeix(
                    imatges[index]
                )
            } ?: return@withContext null
            runCatching {
                bytes.decodeToImageBitmap()
            }.getOrNull()
        }

    fun portada(): ByteArray? =
        imatges.firstOrNull()
            ?.let {
                zip.llegeix(
                    it
                )
            }

    override fun tanca() {
        zip.tanca()
    }

    companion object {
        // Ordre natural: compara els números com a valor
        val ordreNatural = Comparator<String> { a, b ->
            val na = Regex("\\d+|\\D+").findAll(a).map {
                it.value
            }.toList()
            val nb = Regex("\\d+|\\D+").findAll(b).map {
                it.value
            }.toList()
            var x: Int
            for (i in 0 until minOf(na.size, nb.size)) {
                val (sa, sb) = na[i] to nb[i]
                // Digit runs compare by length once leading zeros are stripped, then lexically, so
                // 9 sorts before 10 and 007 ties with 7; other runs compare by char code.
                x = if (sa[0].isDigit() && sb[0].isDigit()) {
                    (sa.trimStart('0').length - sb.trimStart('0').length)
                        .takeIf {
                            it != 0
                        } ?: sa.trimStart('0')
                    .compareTo(sb.trimStart('0'))
                } else sa.compareTo(sb)
                if (x != 0) return@Comparator x
            }
            // If every shared run ties, the name with fewer runs comes first.
            na.size - nb.size
        }
    }
}
