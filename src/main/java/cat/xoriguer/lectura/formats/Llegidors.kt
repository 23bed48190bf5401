package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.Format
import java.io.IOException

/** Utilitats comunes per obrir el [Contingut] d'un fitxer. */
object Llegidors {

    /** Metadades best-effort: mai aborta. */
    fun metadades(cami: String, format: Format): Metadades? =
        try { metadadesOError(cami, format) } catch (_: Throwable) { null }

    /**
     * Returns null when the archive cannot be opened, and always closes it after f, even if f
     * throws. The value f returns must not keep using the archive.
     */
    private fun <T> ambZip(cami: String, f: (ArxiuZip) -> T?): T? {
        val z = Plataforma.obreZip(cami) ?: return null
        return try { f(z) } finally { z.tanca() }
    }

    @Throws(IOException::class)
    fun metadadesOError(cami: String, format: Format): Metadades? = when (format) {
        Format.EPUB -> ambZip(cami) { Epub(it).metadades() }
        Format.FB2 -> Fb2.metadades(Text.decodifica(Plataforma.llegeix(cami)))
        Format.MOBI -> Mobi(Plataforma.llegeix(cami)).metadades()
        Format.DOCX -> ambZip(cami) { Oficina.docxMetadades(it) }
        Format.ODT -> ambZip(cami) { Oficina.odtMetadades(it) }
        Format.CBZ -> ambZip(cami) { Metadades(null, null, portada = Comic(it).portada()) }
        // Not routed through ambZip because arxiuCbr throws instead of returning null, and it may
        // return a RAR archive.
        Format.CBR -> {
            val z = arxiuCbr(cami)
            try { Metadades(null, null, portada = Comic(z).portada()) } finally { z.tanca() }
        }
        else -> null
    }

    /** Obre i parseja el contingut segons el format; falla amb error llegible si no es pot. */
    @Throws(IOException::class)
    fun contingut(cami: String, format: Format): Contingut = when (format) {
        // error() throws IllegalStateException rather than IOException, so callers must handle
        // both.
        Format.EPUB -> ambZip(cami) { Epub(it).contingut() } ?: error("No s'ha pogut obrir l'EPUB")
        Format.FB2 -> Fb2.contingut(Text.decodifica(Plataforma.llegeix(cami)))
        Format.MOBI -> Mobi(Plataforma.llegeix(cami)).contingut()
        Format.DOCX -> ambZip(cami) { Oficina.docx(it) } ?: error("No s'ha pogut obrir el document")
        Format.ODT -> ambZip(cami) { Oficina.odt(it) } ?: error("No s'ha pogut obrir el document")
        Format.TXT -> Text.deTextPla(Text.decodifica(Plataforma.llegeix(cami)))
        Format.RTF -> Oficina.rtf(Text.decodifica(Plataforma.llegeix(cami)))
        else -> error(missatgeNoSuportat(format))
    }

    fun missatgeNoSuportat(format: Format): String = when (format) {
        Format.CBR -> "Aquest còmic CBR està comprimit amb RAR i no es pot obrir. Converteix-lo a CBZ: descomprimeix-lo (per exemple amb 7-Zip) i torna'l a comprimir en ZIP, o fes-ho amb Calibre."
        Format.DJVU -> "Els fitxers DJVU encara no es poden obrir."
        Format.DOC -> "Els documents .doc antics encara no es poden obrir. Desa'l com a .docx des del Word o el LibreOffice."
        Format.CHM -> "Els fitxers d'ajuda CHM encara no es poden obrir."
        else -> "Format encara no suportat: ${format.etiqueta}"
    }

    /**
     * Si el contingut és en realitat un ZIP (còmic CBZ mal etiquetat) l'obre; si és RAR amb
     * alguna imatge, l'obre com a RAR; si no, falla amb un missatge llegible.
     */
    @Throws(IOException::class)
    private fun arxiuCbr(cami: String): ArxiuZip {
        val b = Plataforma.llegeix(cami)
        // Checks the ZIP signature "PK" in the first two bytes, so a CBR that is really a ZIP is
        // reopened by path as a ZIP archive. Files of two bytes or fewer skip this check.
        if (b.size > 2 && b[0] == 0x50.toByte() && b[1] == 0x4B.toByte()) {
            return Plataforma.obreZip(cami) ?: error("No s'ha pogut obrir el còmic")
        }
        if (!Rar.esRar(b)) error("Aquest fitxer no és un còmic CBR vàlid.")
        val rar = Rar.obre(b)
        // Extensions are compared case-insensitively. A name without a dot is compared whole.
        val hiHaImatge = rar.noms.any { it.substringAfterLast('.').lowercase() in setOf("jpg","jpeg","png","webp","gif","bmp") }
        if (hiHaImatge) return rar
        error(missatgeNoSuportat(Format.CBR))
    }

    /** El còmic si té alguna pàgina; si no, el tanca i retorna null. */
    private fun ambPagines(c: Comic): Comic? = if (c.pagines > 0) c else { c.tanca(); null }

    /**
     * Document d'imatges (còmic / PDF) si el format ho és, o null. Per al CBZ,
     * retorna null si el còmic no té cap pàgina; per al CBR, falla amb l'avís
     * de format no suportat.
     */
    @Throws(IOException::class)
    fun paginat(cami: String, format: Format): DocumentPdf? = when (format) {
        // The Comic keeps the archive open, so the caller of the returned document owns closing
        // it.
        Format.CBZ -> Plataforma.obreZip(cami)
            ?.let { ambPagines(Comic(it)) }
        // A CBR whose archive yields zero pages also fails with the conversion advice.
        Format.CBR -> ambPagines(Comic(arxiuCbr(cami)))
            ?: error(missatgeNoSuportat(Format.CBR))
        Format.PDF -> Plataforma.obrePdf(cami)
        else -> null
    }
}
