/*
 * Reads an ePUB from a zip. Init finds the OPF package through the full-path in
 * META-INF/container.xml, or else the first .opf entry, and keeps its directory as the base for
 * hrefs. The manifest is parsed lazily with regexes, after init has set opf and base. contingut
 * passes each spine document, in order, through Text.deHtml with the same block and chapter lists.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut

// --- ePUB ----------------------------------------------------------------

internal class Epub(val zip: ArxiuZip) {
    private val opfCami: String
    private val opf: String
    private val base: String

    /** Manifest: id → (href absolut dins el zip, media-type, properties). */
    private data class Item(val id: String, val href: String, val tipus: String, val props: String)

    private val items: List<Item> by lazy {
        /**
         * Only item tags carrying both id and href are kept, and each href has its entities
         * decoded before being resolved against base.
         */
        Regex("<(?:opf:)?item\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(opf).mapNotNull { m ->
            val s = m.value
            val id = Text.atribut(s, "id") ?: return@mapNotNull null
            val href = Text.atribut(s, "href") ?: return@mapNotNull null
            Item(id, resol(base, Text.entitats(href)), Text.atribut(s, "media-type") ?: "", Text.atribut(s, "properties") ?: "")
        }.toList()
    }

    init {
        val container = zip.llegeix("META-INF/container.xml")?.decodeToString() ?: ""
        opfCami = Regex("full-path\\s*=\\s*\"([^\"]+)\"").find(container)?.groupValues?.get(1)
            ?: zip.noms.first { it.endsWith(".opf", true) }
        opf = zip.llegeix(opfCami)?.decodeToString() ?: error("OPF no trobat")
        val pos = opfCami.substringBeforeLast('/', "")
        // For example, OEBPS/content.opf gives the base OEBPS/, and a root-level content.opf gives
        // an empty base.
        base = if (pos.isEmpty()) "" else "$pos/"
    }

    fun metadades(): Metadades {
        // Without a closing metadata tag the whole OPF is searched.
        val capcalera = opf.substringBefore("</metadata>", opf)
        val serie = Regex("<meta\\b[^>]*name=\"calibre:series\"[^>]*>", RegexOption.IGNORE_CASE)
            .find(capcalera)?.value?.let { Text.atribut(it, "content") }
        return Metadades(
            Text.etiqueta(capcalera, "title"),
            Text.etiqueta(capcalera, "creator"),
            serie,
            portada()
        )
    }

    private fun portada(): ByteArray? {
        // Tries, in turn, an item whose properties contain cover-image, then the item named by the
        // cover meta tag, then the first image item with cover in its href.
        val img = items.firstOrNull { "cover-image" in it.props }
            ?: Regex("<meta\\b[^>]*name=\"cover\"[^>]*>", RegexOption.IGNORE_CASE).find(opf)
                ?.value?.let { Text.atribut(it, "content") }
                ?.let { id -> items.firstOrNull { it.id == id } }
            ?: items.firstOrNull { it.tipus.startsWith("image/") && it.href.contains("cover", true) }
        return img?.let { zip.llegeix(it.href) }
    }

    fun contingut(): Contingut {
        val perId = items.associateBy { it.id }
        val spine = Regex("<(?:opf:)?itemref\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(opf)
            .mapNotNull { Text.atribut(it.value, "idref") }
            .mapNotNull { id -> perId[id] }.toList()
        val documents =
            spine.ifEmpty { items.filter { it.tipus.contains("html") } }
        val text = mutableListOf<Bloc>()
        val capitols = mutableListOf<Capitol>()
        for (item in documents) {
            val html = zip.llegeix(item.href)?.let { Text.decodifica(it) } ?: continue
            Text.deHtml(html, text, capitols)
        }
        return Contingut(text, capitols)
    }

    companion object {
        /** Resol un `href` relatiu respecte del fitxer que el conté. */
        fun resol(base: String, href: String): String {
            val parts = (base + href.substringBefore('#')).split('/')
            val out = mutableListOf<String>()
            for (p in parts) when (p) {
                "", "." -> {}
                ".." -> if (out.isNotEmpty()) out.removeAt(out.size - 1)
                else -> out.add(p)
            }
            return out.joinToString("/").replace("%20", " ")
        }
    }
}
