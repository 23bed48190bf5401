package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.Text
import cat.xoriguer.lectura.formats.llista
import cat.xoriguer.lectura.formats.obj
import cat.xoriguer.lectura.formats.text
import java.io.FileNotFoundException

/** Catàlegs en línia. Wikisource s'usa via la API JSON (cerca de text i pàgina exportable en EPUB des de
 *  ws-export.wmcloud.org); Project Gutenberg i OPDS arbitraris via catàlegs OPDS (Atom + enllaços de
 *  navegació/acquisition). La descàrrega es desa a la carpeta de baixades. */
object Cataleg {

    /** Preferència d'extensió per als enllaços «acquisition» d'un catàleg OPDS. */
    private val PREFERITS = listOf(
        "application/epub+zip" to "epub", "application/x-fictionbook" to "fb2", "application/fb2" to "fb2",
        "application/x-mobipocket-ebook" to "mobi", "application/pdf" to "pdf",
        "application/vnd.comicbook+zip" to "cbz", "text/plain" to "txt",
    )

    /** Codificació d'una cadena per a parametre d'URL (UTF-8, manté sense escapar A-Z a-z 0-9 - _ . ~). */
    private fun codifica(s: String): String {
        val net = StringBuilder()
        for (b in s.encodeToByteArray()) {
            // The c < 128 test is needed because bytes 0x80–0xFF become Latin-1 chars, some of
            // which count as letters. For example, "é" encodes as C3 A9 and becomes "%C3%A9", and
            // a space becomes "%20".
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            if ((ch.isLetterOrDigit() && c < 128) || ch in "-_.~") net.append(ch)
            else net.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
        }
        return net.toString()
    }

    /** Cerca/navega a la font. `seguent` és la URL o token de paginació (null = primera pàgina). */
    suspend fun cerca(font: FontLlibres, q: String, seguent: String? = null): PaginaCataleg = when (font) {
        is FontLlibres.Wikisource -> wikisource(font, q, seguent)
        is FontLlibres.Gutenberg -> {
            // For example, q "quixot" with idioma "es" gives "quixot l.es". A blank q leaves only
            // the language filter.
            val term = listOfNotNull(q.trim().ifEmpty { null }, font.idioma?.let { "l.$it" }).joinToString(" ")
            val url = seguent ?: "https://www.gutenberg.org/ebooks/search.opds/?query=" + codifica(term)
            // Only entries with a download are kept.
            opds(url).let { it.copy(entrades = it.entrades.filter { e -> e.baixada != null }) }
        }
        is FontLlibres.Opds -> {
            val url = seguent ?: font.url
            val r = opds(url)
            // Sense cerca de servidor: es filtra localment per títol o autor.
            when {
                q.isBlank() -> r
                else -> r.copy(entrades = r.entrades.filter {
                    it.titol.contains(q, true) || (it.autor?.contains(q, true) == true)
                })
            }
        }
    }

    /** Cerca de text a Wikisource via l'API `action=query&list=search`, amb paginació per desplaçament. */
    private suspend fun wikisource(font: FontLlibres.Wikisource, q: String, seguent: String?): PaginaCataleg {
        // A blank query returns an empty page with no next token.
        if (q.isBlank()) return PaginaCataleg(emptyList())
        // A missing or non-numeric token restarts at offset 0.
        val off = seguent?.toIntOrNull() ?: 0
        val api = "https://${font.idioma}.wikisource.org/w/api.php?action=query&list=search&srnamespace=0" +
            "&srlimit=40&sroffset=$off&format=json&srsearch=" + codifica(q)
        val j = Json.llegeix(Plataforma.descarrega(api).decodeToString())
        val entrades = j.obj("query").llista("search").mapNotNull { o ->
            val titol = o.text("title") ?: return@mapNotNull null
            // Titles containing '/' are subpages and are skipped.
            if ('/' in titol) return@mapNotNull null   // subpàgines (capítols): no són llibres
            val resum = o.text("snippet")?.replace(Regex("<[^>]+>"), "")?.let(Text::entitats)?.trim()
            // Els EPUB de Wikisource els genera el «ws-export» de Wikimedia (a petició).
            val baixada = "https://ws-export.wmcloud.org/?format=epub&lang=${font.idioma}" +
                "&page=" + codifica(titol.replace(' ', '_'))
            EntradaCataleg(titol = titol, resum = resum, baixada = baixada, idioma = font.idioma)
        }
        // The JSON reader yields numbers as Double. If "continue" is absent there is no next page.
        val sroffset = j.obj("continue")?.get("sroffset")
        val seg = if (sroffset is Double) sroffset.toInt().toString() else null
        return PaginaCataleg(entrades, seg)
    }

    /** Baixa i llegeix un catàleg OPDS. */
    suspend fun opds(url: String): PaginaCataleg =
        llegeixOpds(Plataforma.descarrega(url).decodeToString(), url)

    private data class Enllac(val rel: String, val type: String, val href: String)

    /** `href` d'un enllaç resolt i amb les entitats XML (`&amp;` → `&`) ja desfetes. */
    private fun String.absolut(base: String) = resol(base, Text.entitats(this))
    fun llegeixOpds(xml: String, base: String): PaginaCataleg {
        // The header is everything before the first entry, so the feed's "next" link and title are
        // never taken from an entry. A feed with no entries uses the whole text.
        val capcalera = xml.substringBefore("<entry")
        val seguent = enllacos(capcalera).firstOrNull { it.rel == "next" }?.href?.absolut(base)
        val feedTitol = Text.etiqueta(capcalera, "title")
        val entrades = Regex("<entry\\b[\\s\\S]*?</entry>").findAll(xml).mapNotNull { m ->
            val e = m.value
            var titol = Text.etiqueta(e, "title") ?: return@mapNotNull null
            val autor = Regex("<author>[\\s\\S]*?</author>").find(e)?.value?.let { Text.etiqueta(it, "name") }
            val resum = (Text.etiqueta(e, "summary") ?: Text.etiqueta(e, "content"))?.take(300)
            val enllacos = enllacos(e)
            var imatge = (enllacos.firstOrNull { it.rel == "http://opds-spec.org/image" && !it.href.startsWith("data:") }
                ?: enllacos.firstOrNull { it.rel == "http://opds-spec.org/image/thumbnail" && !it.href.startsWith("data:") })
                ?.href?.absolut(base)
            // Acquisition: escull la millor extensió disponible.
            val acquisitions = enllacos.filter { it.rel.startsWith("http://opds-spec.org/acquisition") }
            // The order of PREFERITS wins, not the feed's link order. startsWith also accepts
            // types with parameters, such as "; profile=…".
            val millor = PREFERITS.asSequence().mapNotNull { (mt, ext) ->
                acquisitions.firstOrNull { it.type.startsWith(mt) }?.let { it to ext }
            }.firstOrNull()
            // Enllaç de navegació (per entrades sense descàrrega).
            val navega = enllacos.firstOrNull { "opds-catalog" in it.type || it.rel == "subsection" }?.href
            var baixada = millor?.first?.href?.absolut(base)
            // If no acquisition type matches, the extension defaults to "epub".
            var extensio = millor?.second ?: "epub"
            var idioma: String? = null
            // Project Gutenberg: l'id del llibre és a `<id>`; es baixa l'EPUB «amb imatges» (`.epub3.images`)
            // i la portada mitjana. Del títol es treu l'idioma entre parèntesis.
            val gutenberg = Regex("gutenberg\\.org/ebooks/(\\d+)")
                .find(Text.etiqueta(e, "id").orEmpty())?.groupValues?.get(1)
            // The Gutenberg id overrides the download, extension and cover. For example, "Don
            // Quijote (Spanish)" gives idioma "Spanish" and titol "Don Quijote".
            gutenberg?.let { id ->
                    baixada = "https://www.gutenberg.org/ebooks/$id.epub3.images"
                    extensio = "epub"
                    imatge = "https://www.gutenberg.org/cache/epub/$id/pg$id.cover.medium.jpg"
                    idioma = Regex("""\s*\(([A-Za-z ]+)\)$""").find(titol)
                        ?.let { it.groupValues[1].also { _ -> titol = titol.removeRange(it.range) } }
                    // Normalitza « : » a «: ».
                    titol = titol.replace(Regex("""\s+:\s+"""), ": ")
                }
            // A les entrades de Gutenberg el resum es mostra com a autor i no hi ha resum.
            val autReal = if (gutenberg != null) resum else autor
            val resReal = if (gutenberg != null) null else resum
            EntradaCataleg(titol = titol, autor = autReal, resum = resReal, portada = imatge,
                baixada = baixada, extensio = extensio,
                navega = navega?.takeIf { baixada == null }?.absolut(base), idioma = idioma)
        }.filter { it.baixada != null || it.navega != null }.toList()
        return PaginaCataleg(entrades, seguent, feedTitol)
    }

    private fun enllacos(xml: String): List<Enllac> =
        Regex("<link\\b[^>]*>").findAll(xml).mapNotNull { m ->
            val t = m.value
            // A link without href is skipped. A missing rel or type becomes "".
            Enllac(Text.atribut(t, "rel").orEmpty(), Text.atribut(t, "type").orEmpty(),
                Text.atribut(t, "href") ?: return@mapNotNull null)
        }.toList()

    /** Resol una referència relativa contra la URL base. */
    fun resol(base: String, href: String): String = when {
        href.startsWith("http://") || href.startsWith("https://") -> href
        href.startsWith("//") -> base.substringBefore("//") + href
        // If the base has no http(s) host, the path is returned unchanged.
        href.startsWith("/") -> (Regex("^(https?://[^/]+)").find(base)?.value ?: "") + href
        else -> base.substringBeforeLast('/') + "/" + href
    }

    /** Baixa `e` a la carpeta de baixades i retorna la ruta local.
     *  Llança [IllegalStateException] si l'entrada no es pot baixar, si el fitxer és massa petit o si
     *  s'esperava un EPUB i no ho és. */
    @Throws(FileNotFoundException::class)
    suspend fun baixa(e: EntradaCataleg): String {
        val src = e.baixada ?: error("Aquesta entrada no es pot baixar")
        val bytes = Plataforma.descarrega(src)
        // Massa petit o (si és EPUB) sense la signatura «PK» del ZIP: és pàgina d'error o web temporal.
        if (bytes.size < 200) error("El fitxer baixat és buit")
        // The size check above guarantees that bytes[0] and bytes[1] exist. A ZIP, and so an EPUB,
        // starts with "PK".
        if (e.extensio == "epub" && !(bytes[0] == 'P'.code.toByte() && bytes[1] == 'K'.code.toByte()))
            error("El servidor no ha tornat un EPUB (potser està ocupat; torna-ho a provar)")
        // Nom del fitxer: títol i autor (si és curt), sense caràcters no vàlids.
        val nom = listOfNotNull(e.titol, e.autor?.takeIf { it.length < 60 }).joinToString(" - ")
        // Characters not allowed in file names and control whitespace become spaces. The result is
        // capped at 120 characters.
        val net = nom.replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ")
            .replace(Regex("\\s+"), " ").trim().take(120)
        var ruta = "${Plataforma.carpetaBaixades()}/$net.${e.extensio}"
        var n = 2
        // Existing names get a counter: "T.epub", then "T (2).epub", "T (3).epub", and so on.
        while (Plataforma.existeix(ruta)) { ruta = "${Plataforma.carpetaBaixades()}/$net ($n).${e.extensio}"; n++ }
        Plataforma.escriu(ruta, bytes)
        return ruta
    }

    /** Catàlegs OPDS personals, desats com `nom<TAB>url` a `cataleg.tsv`. */
    fun meus(): List<FontLlibres.Opds> =
        Plataforma.llegeixDada("cataleg.tsv")?.lines()?.mapNotNull {
            // Lines that don't have exactly two tab-separated fields with an http URL are ignored,
            // including blank lines.
            it.split('\t').takeIf { p -> p.size == 2 && p[1].startsWith("http") }
                ?.let { p -> FontLlibres.Opds(p[0], p[1]) }
        } ?: emptyList()

    fun desaMeus(l: List<FontLlibres.Opds>) =
        Plataforma.desaDada("cataleg.tsv", l.joinToString("\n") { "${it.nom}\t${it.url}" })
}
