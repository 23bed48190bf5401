// Substitut dels servidors de fora (no hi ha xarxa): un servidor HTTP local que respon el que
// l'app demana a www.gutenberg.org (cerca OPDS, EPUB, portades), a {idioma}.wikisource.org (API de
// cerca), a ws-export.wmcloud.org (EPUB d'una pàgina), a {idioma}.wiktionary.org (extractes), a
// lemari.example (llistes de lemes), a lector.example (la fitxa de la versió) i a un catàleg OPDS
// propi (llibres.example). Fa la feina de debò amb les dades petites de stubs/dades: cerca per la
// consulta i l'idioma, pagina, i respon 404 al que no té. Jvm.descarrega hi envia cada petició quan
// la propietat «lectura.servidor» hi apunta: http://127.0.0.1:port/{amfitrió}/{camí}?{consulta}.
package cat.xoriguer.lectura.stubs

import cat.xoriguer.lectura.dades.Lemes
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ServidorProves(private val dades: File = File("stubs/dades")) : AutoCloseable {
    data class LlibreProves(val id: String, val font: String, val idioma: String, val titol: String, val autor: String, val paragrafs: List<String>)

    private fun files(nom: String) = File(dades, nom).readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split('\t') }

    val llibres = files("llibres.tsv").map { LlibreProves(it[0], it[1], it[2], it[3], it[4], it[5].split(" | ")) }
    private val extractes = files("viccionari.tsv").associate { (it[0] to it[1]) to it[2].replace("\\n", "\n") }
    private val lemes = files("lemes.tsv")

    /** La fitxa de la versió publicada; les proves la poden canviar. */
    var versio: String = File(dades, "versio.json").readText()

    /** Quants resultats dona cada pàgina de cerca. */
    var perPagina = 2

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { respon(it) }
        start()
    }

    /** L'adreça que cal posar a la propietat «lectura.servidor». */
    val adreca: String get() = "http://127.0.0.1:${servidor.address.port}"

    /** Apunta l'app a aquest servidor. */
    fun activa(): ServidorProves = apply { System.setProperty("lectura.servidor", adreca) }

    override fun close() {
        System.clearProperty("lectura.servidor")
        servidor.stop(0)
    }

    private fun respon(e: HttpExchange) {
        val parts = e.requestURI.rawPath.removePrefix("/").split('/', limit = 2)
        val amfitrio = parts[0]
        val cami = "/" + parts.getOrElse(1) { "" }
        val q = (e.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (codi, tipus, cos) = runCatching { resposta(amfitrio, cami, q) }.getOrNull() ?: Triple(404, "text/plain", "No trobat".toByteArray())
        e.responseHeaders.add("Content-Type", tipus)
        e.sendResponseHeaders(codi, cos.size.toLong())
        e.responseBody.use { it.write(cos) }
    }

    private fun ok(tipus: String, cos: String) = Triple(200, tipus, cos.toByteArray())

    private fun resposta(amfitrio: String, cami: String, q: Map<String, String>): Triple<Int, String, ByteArray>? = when {
        amfitrio == "www.gutenberg.org" && cami == "/ebooks/search.opds/" -> ok("application/atom+xml", cercaGutenberg(q))
        amfitrio in LLOCS && Regex("/ebooks/(\\d+)\\.epub3\\.images").matches(cami) ->
            llibre(Regex("\\d+").find(cami)!!.value)?.let { Triple(200, "application/epub+zip", epub(it)) }
        amfitrio in LLOCS && Regex("/cache/epub/(\\d+)/pg\\d+\\.cover\\.medium\\.jpg").matches(cami) ->
            llibre(Regex("\\d+").find(cami)!!.value)?.let { Triple(200, "image/png", portada()) }
        amfitrio.endsWith(".wikisource.org") && cami == "/w/api.php" -> ok("application/json", cercaWikisource(amfitrio.substringBefore('.'), q))
        amfitrio == "ws-export.wmcloud.org" && cami == "/" ->
            llibres.firstOrNull { it.font == "wikisource" && it.idioma == q["lang"] && it.titol.replace(' ', '_') == q["page"] }
                ?.let { Triple(200, "application/epub+zip", epub(it)) }
        amfitrio.endsWith(".wiktionary.org") && cami == "/w/api.php" -> ok("application/json", viccionari(amfitrio.substringBefore('.'), q["titles"].orEmpty()))
        amfitrio == "lemari.example" && cami.startsWith("/paraules/dades/lemes/") -> lemari(cami.removePrefix("/paraules/dades/lemes/"))
        amfitrio == "lector.example" && cami == "/versio.json" -> ok("application/json", versio)
        amfitrio == "llibres.example" && cami == "/opds/" -> ok("application/atom+xml", arrelOpds())
        amfitrio == "llibres.example" && cami.startsWith("/opds/idioma/") -> ok("application/atom+xml",
            feed("Llibres en ${cami.removePrefix("/opds/idioma/")}", llibres.filter { it.font == "gutenberg" && it.idioma == cami.removePrefix("/opds/idioma/") }, null, false))
        else -> null
    }

    /** Els llocs que serveixen els EPUB i les portades dels llibres (Gutenberg i el catàleg propi). */
    private val LLOCS = setOf("www.gutenberg.org", "llibres.example")

    private fun llibre(id: String) = llibres.firstOrNull { it.id == id && it.font == "gutenberg" }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun normal(s: String) = s.lowercase()

    /** Cerca OPDS de Gutenberg: les paraules han de sortir al títol o a l'autor; «l.xx» filtra per idioma. */
    private fun cercaGutenberg(q: Map<String, String>): String {
        val termes = q["query"].orEmpty().split(' ').filter { it.isNotBlank() }
        val idioma = termes.firstOrNull { it.startsWith("l.") }?.removePrefix("l.")
        val paraules = termes.filterNot { it.startsWith("l.") }.map(::normal)
        val trobats = llibres.filter { l ->
            l.font == "gutenberg" && (idioma == null || l.idioma == idioma) &&
                paraules.all { p -> p in normal(l.titol) || p in normal(l.autor) }
        }
        val inici = q["start_index"]?.toIntOrNull() ?: 1
        val pagina = trobats.drop(inici - 1).take(perPagina)
        val seguent = if (inici - 1 + perPagina < trobats.size)
            "/ebooks/search.opds/?query=${java.net.URLEncoder.encode(q["query"].orEmpty(), "UTF-8")}&amp;start_index=${inici + perPagina}" else null
        return feed("Resultats", pagina, seguent)
    }

    /** Un feed OPDS; els de Gutenberg porten l'id de l'obra i l'autor al contingut, com els seus. */
    private fun feed(titol: String, entrades: List<LlibreProves>, seguent: String?, gutenberg: Boolean = true) = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?><feed xmlns="http://www.w3.org/2005/Atom"><title>${esc(titol)}</title>""")
        seguent?.let { append("""<link rel="next" type="application/atom+xml;profile=opds-catalog" href="$it"/>""") }
        for (l in entrades) {
            append("<entry><title>${esc(l.titol)}</title>")
            if (gutenberg) append("<id>https://www.gutenberg.org/ebooks/${l.id}.opds</id><content type=\"text\">${esc(l.autor)}</content>")
            else append("<author><name>${esc(l.autor)}</name></author>")
            append("""<link rel="http://opds-spec.org/acquisition" type="application/epub+zip" href="/ebooks/${l.id}.epub3.images"/>""")
            append("""<link rel="http://opds-spec.org/image" type="image/jpeg" href="/cache/epub/${l.id}/pg${l.id}.cover.medium.jpg"/>""")
            append("</entry>")
        }
        append("</feed>")
    }

    /** Catàleg OPDS propi: una pàgina de navegació amb un enllaç per idioma. */
    private fun arrelOpds() = buildString {
        append("""<?xml version="1.0" encoding="utf-8"?><feed xmlns="http://www.w3.org/2005/Atom"><title>Llibres de prova</title>""")
        for (idioma in llibres.filter { it.font == "gutenberg" }.map { it.idioma }.distinct()) {
            append("""<entry><title>Llibres ($idioma)</title><link rel="subsection" type="application/atom+xml;profile=opds-catalog;kind=acquisition" href="idioma/$idioma"/></entry>""")
        }
        append("</feed>")
    }

    /** API de cerca de Wikisource: list=search amb sroffset i srlimit. */
    private fun cercaWikisource(idioma: String, q: Map<String, String>): String {
        val consulta = normal(q["srsearch"].orEmpty())
        val trobats = llibres.filter { it.font == "wikisource" && it.idioma == idioma &&
            consulta.split(' ').all { p -> p in normal(it.titol) || p in normal(it.autor) || it.paragrafs.any { t -> p in normal(t) } } }
        val inici = q["sroffset"]?.toIntOrNull() ?: 0
        val limit = minOf(q["srlimit"]?.toIntOrNull() ?: 10, perPagina)
        val pagina = trobats.drop(inici).take(limit)
        val resultats = pagina.joinToString(",") { """{"title":"${it.titol}","snippet":"<span class=\"searchmatch\">${it.autor}</span> &amp; ${it.paragrafs.first()}"}""" }
        val seguent = if (inici + limit < trobats.size) ""","continue":{"sroffset":${inici + limit},"continue":"-||"}""" else ""
        return """{"batchcomplete":""$seguent,"query":{"search":[$resultats]}}"""
    }

    /** API d'extractes del Viccionari: la pàgina, o «missing» si no hi és. */
    private fun viccionari(idioma: String, titol: String): String {
        val text = extractes[idioma to titol] ?: return """{"query":{"pages":{"-1":{"ns":0,"title":"$titol","missing":""}}}}"""
        val json = text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        return """{"query":{"pages":{"1":{"pageid":1,"ns":0,"title":"$titol","extract":"$json"}}}}"""
    }

    /** Un tros del lemari: les formes de l'idioma els tres primers codis de les quals fan el nom. */
    private fun lemari(cami: String): Triple<Int, String, ByteArray>? {
        val idioma = cami.substringBefore('/')
        val clau = cami.substringAfter('/').removeSuffix(".txt")
        val linies = lemes.filter { it[0] == idioma && Lemes.codifica(it[1], idioma)?.let(Lemes::clau) == clau }
        if (linies.isEmpty()) return null
        return ok("text/plain", linies.joinToString("\n") { "${it[1]}\t${it[2]}" })
    }

    /** Un EPUB de debò amb el títol, l'autor i un capítol amb els paràgrafs del llibre. */
    fun epub(l: LlibreProves): ByteArray {
        val sortida = ByteArrayOutputStream()
        ZipOutputStream(sortida).use { z ->
            fun entrada(nom: String, text: String) { z.putNextEntry(ZipEntry(nom)); z.write(text.toByteArray()); z.closeEntry() }
            entrada("mimetype", "application/epub+zip")
            entrada("META-INF/container.xml", """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""")
            entrada("OEBPS/content.opf", """<package><metadata><dc:title>${esc(l.titol)}</dc:title><dc:creator>${esc(l.autor)}</dc:creator>""" +
                """<dc:language>${l.idioma}</dc:language></metadata><manifest><item id="c1" href="c1.xhtml" media-type="application/xhtml+xml"/></manifest>""" +
                """<spine><itemref idref="c1"/></spine></package>""")
            entrada("OEBPS/c1.xhtml", "<html><body><h1>${esc(l.paragrafs.first())}</h1>" +
                l.paragrafs.drop(1).joinToString("") { "<p>${esc(it)}</p>" } + "</body></html>")
        }
        return sortida.toByteArray()
    }

    /** Portada: una imatge PNG petita d'un sol color. */
    private fun portada(): ByteArray {
        val img = java.awt.image.BufferedImage(4, 6, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 4) for (y in 0 until 6) img.setRGB(x, y, 0x8C2F39)
        return ByteArrayOutputStream().also { javax.imageio.ImageIO.write(img, "png", it) }.toByteArray()
    }
}
