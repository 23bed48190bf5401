/*
 * Tests the readers in Llegidors on small files built in a temporary folder. These are ZIP-based
 * EPUB, DOCX, ODT and CBZ files, plain FB2, RTF and TXT files, hand-assembled MOBI and RAR byte
 * layouts, and PDFs made with PDFBox. Flowing formats go through contingut, which yields text
 * blocks and chapter starts, and through metadades. Page formats go through paginat, whose
 * documents render single pages and are closed with tanca. The last tests call the Text, Idioma,
 * Guionat and Lemes helpers directly.
 */
package cat.xoriguer.lectura.formats

import android.app.Activity
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Idioma
import cat.xoriguer.lectura.dades.Lemes
import cat.xoriguer.lectura.dades.TipusBloc
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatsTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun inicia() {
        Plataforma.inicia(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Each entry is a path and either a String, written as its bytes, or a ByteArray; any other
     * type fails the cast. use closes the stream before the path is returned, so readers see a
     * finished archive.
     */
    private fun zip(nom: String, vararg entrades: Pair<String, Any>): String {
        val f = File(tmp.root, nom)
        ZipOutputStream(f.outputStream()).use { z ->
            for ((cami, dades) in entrades) {
                z.putNextEntry(ZipEntry(cami))
                z.write(if (dades is String) dades.toByteArray() else dades as ByteArray)
                z.closeEntry()
            }
        }
        return f.path
    }

    /**
     * Writes raw bytes and returns the path, for formats that are not ZIP containers.
     */
    private fun fitxer(nom: String, dades: ByteArray) = File(tmp.root, nom).apply { writeBytes(dades) }.path

    /**
     * Builds an 8×12 PNG filled with one RGB colour. The size and colour let later checks tell
     * which image a reader returned.
     */
    private fun png(color: Int): ByteArray {
        val img = BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 12) img.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /**
     * Keeps only each block's text, for tests that ignore block types and chapters.
     */
    private fun textos(cami: String, format: Format) = Llegidors.contingut(cami, format).blocs.map { it.text }

    @Test fun epubAmbDosCapitolsIEntitats() {
        // The title uses &apos;, the creator carries an opf:role attribute and the series comes
        // from a calibre meta tag; the cover item is marked with properties="cover-image".
        val opf = """<package><metadata><dc:title>L&apos;illa</dc:title><dc:creator opf:role="aut">Joan Sales</dc:creator>
            <meta name="calibre:series" content="Narrativa"/></metadata>
            <manifest><item id="c1" href="Text/c1.xhtml" media-type="application/xhtml+xml"/>
            <item id="c2" href="Text/c2.xhtml" media-type="application/xhtml+xml"/>
            <item id="im" href="Images/cover.png" media-type="image/png" properties="cover-image"/></manifest>
            <spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>"""
        // container.xml points to OEBPS/content.opf, and the manifest hrefs resolve relative to
        // that OEBPS folder.
        val cami = zip("llibre.epub",
            "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
            "OEBPS/content.opf" to opf,
            "OEBPS/Text/c1.xhtml" to "<html><head><title>x</title></head><body><h1>Capítol 1</h1><p>Pa &amp; vi &#x2014; &laquo;bo&raquo;&#128512;</p></body></html>",
            "OEBPS/Text/c2.xhtml" to "<html><body><h2>Capítol 2</h2><p>Segon   <b>paràgraf</b></p></body></html>",
            "OEBPS/Images/cover.png" to png(0xF7931E))
        val c = Llegidors.contingut(cami, Format.EPUB)
        // The head title "x" yields no block. Named, hex and decimal entities are decoded, the
        // decimal one above U+FFFF into a surrogate pair. Repeated spaces collapse and inline tags
        // like b are dropped.
        assertEquals(listOf("Capítol 1", "Pa & vi — «bo»\uD83D\uDE00", "Capítol 2", "Segon paràgraf"), c.blocs.map { it.text })
        // Chapter positions are block indices: the second heading is block 2 because the first
        // chapter holds a heading and one paragraph.
        assertEquals(listOf("Capítol 1" to 0, "Capítol 2" to 2), c.capitols.map { it.titol to it.bloc })
        assertEquals(TipusBloc.TITOL, c.blocs[0].tipus)
        val m = Llegidors.metadades(cami, Format.EPUB)!!
        assertEquals(listOf("L'illa", "Joan Sales", "Narrativa"), listOf(m.titol, m.autor, m.serie))
        assertNotNull(m.portada)
    }

    @Test fun fb2AmbPortada() {
        // The cover is embedded as Base64 in a binary element, and the coverpage image refers to
        // its id with a leading #.
        val imatge = java.util.Base64.getEncoder().encodeToString(png(0x336699))
        val xml = """<?xml version="1.0" encoding="utf-8"?><FictionBook xmlns:l="http://www.w3.org/1999/xlink"><description><title-info>
            <author><first-name>Mercè</first-name><last-name>Rodoreda</last-name></author><book-title>La plaça</book-title>
            <sequence name="Novel·les"/><coverpage><image l:href="#portada.png"/></coverpage></title-info></description>
            <body><section><title><p>Capítol I</p></title><p>La Julieta va venir.</p></section></body>
            <binary id="portada.png" content-type="image/png">$imatge</binary></FictionBook>"""
        val cami = fitxer("placa.fb2", xml.toByteArray())
        val c = Llegidors.contingut(cami, Format.FB2)
        // The section title's paragraph becomes a block and also the only chapter.
        assertEquals(listOf("Capítol I", "La Julieta va venir."), c.blocs.map { it.text })
        assertEquals(listOf("Capítol I"), c.capitols.map { it.titol })
        val m = Llegidors.metadades(cami, Format.FB2)!!
        assertEquals("La plaça", m.titol)
        // Only contains is checked, so the way first and last name are joined is left open.
        assertTrue(m.autor!!.contains("Rodoreda"))
        assertEquals("Novel·les", m.serie)
        assertNotNull(m.portada)
    }

    /** Un MOBI mínim: PDB, registre 0 amb capçaleres PalmDOC, MOBI i EXTH, i un registre de text. */
    private fun mobi(html: String, titol: String, autor: String): ByteArray {
        val text = html.toByteArray()
        // The EXTH block is sized for a 12-byte header plus two records of 8 bytes and their text.
        // For "Llorenç Villalonga" (19 bytes, since ç takes two) and "Bearn" (5 bytes) this gives
        // 12 + 27 + 13 = 52.
        val exth = ByteBuffer.allocate(12 + 8 + autor.toByteArray().size + 8 + titol.toByteArray().size)
        exth.put("EXTH".toByteArray()).putInt(exth.capacity()).putInt(2)
        // The author is written under type 100 and the title under 503, and the metadata assertion
        // below expects them in that pairing.
        exth.putInt(100).putInt(8 + autor.toByteArray().size).put(autor.toByteArray())
        exth.putInt(503).putInt(8 + titol.toByteArray().size).put(titol.toByteArray())
        // Record 0 holds 16 bytes of leading fields, a 232-byte region that starts with the "MOBI"
        // tag, then the EXTH block.
        val r0 = ByteBuffer.allocate(16 + 232 + exth.capacity())
        // Absolute puts leave the position at 0, so the explicit position calls are what place the
        // "MOBI" tag and the EXTH bytes.
        r0.putShort(0, 1).putInt(4, text.size).putShort(8, 1).putShort(10, 4096).putShort(12, 0)
        r0.position(16); r0.put("MOBI".toByteArray())
        r0.putInt(20, 232).putInt(28, 65001).putInt(108, -1).putInt(128, 0x40)
        r0.position(16 + 232); r0.put(exth.array())
        // 78 + 16 + 2 = 96 is where record 0 starts. The offsets written at 78 and 86 point to 96
        // and to 96 plus record 0's size, where the text follows.
        val inici = 78 + 2 * 8 + 2
        val pdb = ByteBuffer.allocate(inici + r0.capacity() + text.size)
        pdb.put("llibre".toByteArray()); pdb.position(60); pdb.put("BOOKMOBI".toByteArray())
        pdb.putShort(76, 2).putInt(78, inici).putInt(86, inici + r0.capacity())
        pdb.position(inici); pdb.put(r0.array()); pdb.put(text)
        return pdb.array()
    }

    @Test fun mobiAmbTextIMetadades() {
        // The .azw3 name also checks that Format.perNom maps that extension to MOBI. The HTML
        // holds an entity and a page-break tag between paragraphs.
        val cami = fitxer("llibre.azw3", mobi("<html><body><h1>Primer</h1><p>Hola, m&oacute;n.</p><mbp:pagebreak/><p>Adéu.</p></body></html>", "Bearn", "Llorenç Villalonga"))
        assertEquals(Format.MOBI, Format.perNom("llibre.azw3"))
        val c = Llegidors.contingut(cami, Format.MOBI)
        // containsAll only requires these blocks to be present and leaves the rest of the split
        // open.
        assertTrue(c.blocs.map { it.text }.containsAll(listOf("Primer", "Adéu.")))
        assertEquals(listOf("Primer"), c.capitols.map { it.titol })
        val m = Llegidors.metadades(cami, Format.MOBI)!!
        assertEquals("Bearn" to "Llorenç Villalonga", m.titol to m.autor)
    }

    @Test fun docxAmbTitolsIMetadades() {
        // docProps/core.xml supplies title and creator. word/document.xml has one paragraph styled
        // Heading1 and one paragraph split over two runs.
        val cami = zip("doc.docx",
            "docProps/core.xml" to "<cp:coreProperties><dc:title>Informe</dc:title><dc:creator>Anna</dc:creator></cp:coreProperties>",
            "word/document.xml" to """<w:document><w:body><w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>Introducció</w:t></w:r></w:p>
                <w:p><w:r><w:t xml:space="preserve">Un </w:t></w:r><w:r><w:t>text &amp; més</w:t></w:r></w:p></w:body></w:document>""")
        val c = Llegidors.contingut(cami, Format.DOCX)
        // Runs are joined as written, so the preserved trailing space of "Un " separates the
        // words, and &amp; is decoded.
        assertEquals(listOf("Introducció", "Un text & més"), c.blocs.map { it.text })
        assertEquals(listOf("Introducció"), c.capitols.map { it.titol })
        val m = Llegidors.metadades(cami, Format.DOCX)!!
        assertEquals("Informe" to "Anna", m.titol to m.autor)
    }

    @Test fun odtAmbTitolsIMetadades() {
        // meta.xml gives the title and the initial creator. content.xml starts with an empty
        // paragraph, then has a level-1 heading and a paragraph whose text:s asks for 3 spaces.
        val cami = zip("doc.odt",
            "meta.xml" to "<office:meta><dc:title>Memòria</dc:title><meta:initial-creator>Pere</meta:initial-creator></office:meta>",
            "content.xml" to """<office:document-content><office:body><office:text><text:p/><text:h text:outline-level="1">Part</text:h>
                <text:p>Dues<text:s text:c="3"/>paraules</text:p></office:text></office:body></office:document-content>""")
        val c = Llegidors.contingut(cami, Format.ODT)
        // The empty paragraph yields no block, and the three-space text:s ends up as one space
        // between the words.
        assertEquals(listOf("Part", "Dues paraules"), c.blocs.map { it.text })
        assertEquals(listOf("Part"), c.capitols.map { it.titol })
        assertEquals("Memòria" to "Pere", Llegidors.metadades(cami, Format.ODT)!!.let { it.titol to it.autor })
    }

    @Test fun rtfAmbParagrafsICp1252() {
        // \par splits paragraphs and the font table stays out of the text. The \' escapes are
        // single bytes that must come out as the à and the curly quotes of the expected strings.
        val cami = fitxer("a.rtf", "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 Primer par\\'e0graf.\\par Segon \\'93text\\'94.\\par}".toByteArray())
        assertEquals(listOf("Primer paràgraf.", "Segon “text”."), textos(cami, Format.RTF))
    }

    @Test fun txtAmbParagrafsICapitols() {
        // With CRLF endings, a single break joins the lines with a space, and a run of blank lines
        // separates paragraphs.
        val cami = fitxer("a.txt", "Capítol 1\r\n\r\nUna línia\r\ncontinuada.\r\n\r\n\r\nUn altre paràgraf.".toByteArray())
        val c = Llegidors.contingut(cami, Format.TXT)
        assertEquals(listOf("Capítol 1", "Una línia continuada.", "Un altre paràgraf."), c.blocs.map { it.text })
        // "Capítol 1" is taken as a chapter that starts at block 0.
        assertEquals(listOf("Capítol 1" to 0), c.capitols.map { it.titol to it.bloc })
        // Sense línies en blanc, cada línia és un paràgraf.
        assertEquals(listOf("u", "dos"), textos(fitxer("b.txt", "u\ndos\n".toByteArray()), Format.TXT))
    }

    @Test fun cbzAmbDuesPagines() = runBlocking {
        // info.txt is not an image and is left out, so two pages remain.
        val cami = zip("comic.cbz", "p10.png" to png(0x0000FF), "p2.png" to png(0xFF0000), "info.txt" to "x")
        val doc = Llegidors.paginat(cami, Format.CBZ)!!
        assertEquals(2, doc.pagines)
        // The page comes back at the PNG's own 8×12 even though 100 is passed.
        val pagina = doc.pagina(0, 100)!!
        assertEquals(8 to 12, pagina.width to pagina.height)
        // L'ordre és natural: p2 abans que p10, i la portada és la primera.
        assertEquals(0xFF0000, ImageIO.read(Llegidors.metadades(cami, Format.CBZ)!!.portada!!.inputStream()).getRGB(0, 0) and 0xFFFFFF)
        // tanca releases the open document after the checks.
        doc.tanca()
    }

    /** Un RAR 4 amb les entrades emmagatzemades sense comprimir. */
    private fun rar(vararg entrades: Pair<String, ByteArray>): ByteArray {
        // Builds the archive from fixed leading bytes, a 13-byte archive header, one header plus
        // raw data per entry, and a 7-byte end block. All headers are written little-endian.
        val sortida = ByteArrayOutputStream()
        sortida.write(byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00))
        sortida.write(ByteBuffer.allocate(13).order(java.nio.ByteOrder.LITTLE_ENDIAN).put(2, 0x73).putShort(5, 13).array())
        for ((nom, dades) in entrades) {
            val n = nom.toByteArray()
            // Each entry header is 32 fixed bytes plus the name, and the length at offset 5 counts
            // both, so "01.png" gives 38.
            val cap = ByteBuffer.allocate(32 + n.size).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            cap.put(2, 0x74).putShort(3, 0x8000.toShort()).putShort(5, (32 + n.size).toShort())
            cap.putInt(7, dades.size).putInt(11, dades.size).put(25, 0x30).putShort(26, n.size.toShort())
            cap.position(32); cap.put(n)
            sortida.write(cap.array()); sortida.write(dades)
        }
        sortida.write(ByteBuffer.allocate(7).put(2, 0x7B).put(5, 7).array())
        return sortida.toByteArray()
    }

    @Test fun cbrEmmagatzematIComprimit() = runBlocking {
        // Both images are stored uncompressed, so each becomes a page.
        val cami = fitxer("comic.cbr", rar("01.png" to png(0x00FF00), "02.png" to png(0x0000FF)))
        val doc = Llegidors.paginat(cami, Format.CBR)!!
        assertEquals(2, doc.pagines)
        assertNotNull(doc.pagina(1, 50))
        // Sense cap imatge llegible, el missatge de conversió.
        val buit = fitxer("buit.cbr", rar("notes.txt" to "x".toByteArray()))
        // runCatching captures the exception, so its message can be compared with the format's
        // missatgeNoSuportat text.
        val error = runCatching { Llegidors.paginat(buit, Format.CBR) }.exceptionOrNull()
        assertEquals(Llegidors.missatgeNoSuportat(Format.CBR), error?.message)
        // Un RAR 5 amb l'única imatge emmagatzemada però xifrada (registre extra de tipus 1).
        val capcalera = { cos: ByteArray -> byteArrayOf(0, 0, 0, 0, cos.size.toByte()) + cos }
        val entrada = byteArrayOf(2, 3, 3, 6, 0, 6, 0, 0, 0, 6) + "01.png".toByteArray() + byteArrayOf(2, 1, 0)
        // The archive holds the leading bytes, a main header, the file header followed by its
        // "xifrat" payload, and an end header. It must fail with the same message as the archive
        // that has no image.
        val rar5 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00) + capcalera(byteArrayOf(1, 0, 0)) +
            capcalera(entrada) + "xifrat".toByteArray() + capcalera(byteArrayOf(5, 0, 0))
        val xifrat = runCatching { Llegidors.paginat(fitxer("xifrat.cbr", rar5), Format.CBR) }.exceptionOrNull()
        assertEquals(Llegidors.missatgeNoSuportat(Format.CBR), xifrat?.message)
    }

    @Test fun pdfAmbDuesPagines() = runBlocking {
        val f = File(tmp.root, "doc.pdf")
        // PDPage() takes PDFBox's default Letter size of 612×792 points.
        PDDocument().use { d -> d.addPage(PDPage()); d.addPage(PDPage()); d.save(f) }
        val doc = Llegidors.paginat(f.path, Format.PDF)!!
        assertEquals(2, doc.pagines)
        // Page 1 asked at width 306 halves the page, and 396 is half of 792, so the aspect ratio
        // is kept.
        val pagina = doc.pagina(1, 306)!!
        assertEquals(306 to 396, pagina.width to pagina.height)
        doc.tanca()
    }

    @Test fun formatsNoSuportatsDonenElSeuMissatge() {
        // The same three bytes are offered as each format, so the expected error depends on the
        // format argument and not on the content.
        val cami = fitxer("vell.doc", byteArrayOf(1, 2, 3))
        for (format in listOf(Format.DOC, Format.DJVU, Format.CHM)) {
            val error = runCatching { Llegidors.contingut(cami, format) }.exceptionOrNull()
            assertEquals(Llegidors.missatgeNoSuportat(format), error?.message)
        }
    }

    @Test fun entitatsICp1252() {
        assertEquals("a < b > c \"d\" e'f", Text.entitats("a &lt; b &gt; c &quot;d&quot; e&apos;f"))
        // Decimal and hex numeric entities are decoded, and &nbsp; becomes U+00A0, not a plain
        // space.
        assertEquals("A\u00A0B…–", Text.entitats("&#65;&nbsp;&#x42;&hellip;&ndash;"))
        // An unknown entity is kept verbatim.
        assertEquals("&desconeguda;", Text.entitats("&desconeguda;"))
        // decodifica must map these single bytes to the characters of the expected string and not
        // treat them as UTF-8.
        assertEquals("€ “cita” – Œ", Text.decodifica(byteArrayOf(0x80.toByte(), 0x20, 0x93.toByte(), 0x63, 0x69, 0x74, 0x61, 0x94.toByte(), 0x20, 0x96.toByte(), 0x20, 0x8C.toByte())))
        // atribut matches the name after a namespace prefix such as l:, and it accepts both double
        // and single quotes.
        assertEquals("href", Text.atribut("""<link l:href="href" rel='x'>""", "href"))
        assertEquals("x", Text.atribut("""<link l:href="href" rel='x'>""", "rel"))
    }

    @Test fun idiomaDetectat() {
        // Each sentence uses common words of one language, and detecta must return that language's
        // two-letter code.
        assertEquals("ca", Idioma.detecta("Els gats de la casa són amb la nena i no volen sortir per la porta del jardí."))
        assertEquals("es", Idioma.detecta("Los gatos de la casa están con la niña y no quieren salir por la puerta del jardín."))
        assertEquals("en", Idioma.detecta("The cats of the house are with the girl and she does not want to go to the garden."))
        assertEquals("fr", Idioma.detecta("Les chats de la maison sont avec la fille et ils ne veulent pas sortir dans le jardin."))
    }

    @Test fun guionatDunaParaulaCatalana() {
        val g = Guionat.de("muntanya", "ca")
        assertEquals("mun\u00ADta\u00ADnya", g.text)
        assertEquals("muntanya", Guionat.de("muntanya", "en").text)
    }

    @Test fun lemesCodisIClitics() {
        // l·l i ny són una sola lletra; els accents no compten.
        assertEquals(Lemes.codifica("cella", "ca")!!.size, Lemes.codifica("cel·la", "ca")!!.size + 1)
        // Both spellings must give identical codes.
        assertEquals(Lemes.codifica("canço", "ca"), Lemes.codifica("cançó", "ca"))
        // "cny" gives two codes, so ny counts as a single letter.
        assertEquals(listOf(2, 25), Lemes.codifica("cŊ".replace("Ŋ", "ny"), "ca"))
        assertEquals("porta", Lemes.senseClitics("porta-se'n"))
        // An elided article written with the typographic apostrophe ’ is removed too.
        assertEquals("home", Lemes.senseClitics("l’home"))
        // Here nothing is stripped, not even the -ho in the middle, because the last hyphenated
        // part is not a clitic.
        assertEquals("mira-ho-tot", Lemes.senseClitics("mira-ho-tot"))
    }
}
