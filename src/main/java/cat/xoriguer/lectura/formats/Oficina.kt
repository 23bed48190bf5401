/*
 * Turns office documents into a Contingut: a list of text blocks plus a list of chapters that
 * point at block positions. For docx and odt, it reads one XML entry from the ArxiuZip and scans
 * paragraph elements with regular expressions rather than an XML parser. It strips markup,
 * collapses whitespace, drops empty paragraphs and classifies each block as title, subtitle or
 * paragraph, and every non-paragraph block also becomes a Capitol. The metadata functions read
 * title and author from separate entries and tolerate their absence. RTF is read by a one-pass
 * character scanner and yields plain paragraphs with no chapters.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip
import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusBloc

/**
 * Documents d'oficina: Word (.docx), OpenDocument (.odt) i RTF. Es divideixen
 * en blocs de text en lloc de pàgines.
 */
internal object Oficina {

    // ---- Word (.docx) -------------------------------------------------------

    fun docxMetadades(z: ArxiuZip): Metadades {
        // A missing core.xml becomes an empty string, so both fields come from Text.etiqueta on
        // empty input instead of throwing.
        val core = z.llegeix("docProps/core.xml")?.decodeToString() ?: ""
        return Metadades(Text.etiqueta(core, "title"), Text.etiqueta(core, "creator"))
    }

    fun docx(z: ArxiuZip): Contingut {
        val raw = z.llegeix("word/document.xml")
            ?: throw IllegalStateException("No és un document de Word")
        val xml = raw.decodeToString()

        val blocs = mutableListOf<Bloc>()
        val capitols = mutableListOf<Capitol>()
        // The lazy match ends each paragraph at the nearest closing tag, and the "[ >]" after w:p
        // keeps tags such as w:pPr from starting a match.
        for (pm in Regex("<w:p[ >][\\s\\S]*?</w:p>").findAll(xml)) {
            val p = pm.value
            // Lowercasing lets "Heading1" and "heading1" classify alike, and a paragraph without a
            // style gets "", which titol turns into a plain paragraph.
            val estil = Regex("<w:pStyle w:val=\"([^\"]+)\"").find(p)
                ?.groupValues?.get(1)?.lowercase() ?: ""
            val sb = StringBuilder()
            // Runs are visited in document order; each tab or break adds one space, which the
            // whitespace collapse below may merge with its neighbours.
            for (r in Regex("<w:t(?: [^>]*)?>([^<]*)</w:t>|<w:tab/>|<w:br/>").findAll(p)) {
                if (r.value.startsWith("<w:t")) sb.append(Text.entitats(r.groupValues[1]))
                else sb.append(' ')
            }
            val text = sb.toString().replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) continue
            val tipus = titol(estil)
            // blocs.size is read before the add, so it is the index this block is about to take;
            // the third kept block gets 2.
            if (tipus != TipusBloc.PARAGRAF) capitols += Capitol(text, blocs.size)
            blocs += Bloc(text, tipus)
        }
        return Contingut(blocs, capitols)
    }

    /** L'estil del paràgraf diu a quin nivell de títol pertany (Heading 1…). */
    private val ESTILS_TITOL = Regex("(heading|t[ií]tol|t[ií]tulo|titre|ttol|berschrift)\\s*1")
    private val ESTILS_SUBTITOL = Regex("(heading|t[ií]tol|t[ií]tulo|titre|ttol|berschrift)\\s*[23]")

    /**
     * matches() needs the whole style to match, so "heading 2" gives SUBTITOL, while "heading10"
     * and "heading4" fall through to PARAGRAF.
     */
    private fun titol(estil: String): TipusBloc = when {
        estil == "title" || ESTILS_TITOL.matches(estil) -> TipusBloc.TITOL
        ESTILS_SUBTITOL.matches(estil) -> TipusBloc.SUBTITOL
        else -> TipusBloc.PARAGRAF
    }

    // ---- OpenDocument (.odt) ------------------------------------------------

    fun odtMetadades(z: ArxiuZip): Metadades {
        val meta = z.llegeix("meta.xml")?.decodeToString() ?: ""
        // The initial creator is preferred, and creator is used only when that tag yields null.
        return Metadades(
            Text.etiqueta(meta, "title"),
            Text.etiqueta(meta, "initial-creator") ?: Text.etiqueta(meta, "creator"),
        )
    }

    fun odt(z: ArxiuZip): Contingut {
        val raw = z.llegeix("content.xml")
            ?: throw IllegalStateException("No és un document ODT")
        val doc = raw.decodeToString()
        // With "<office:text" present, styles and declarations before the body are skipped;
        // without it, the default argument keeps the whole document.
        val xml = doc.substringAfter("<office:text", doc)

        // A text:s with c="5" becomes one space, c="0" becomes nothing, and a missing or
        // non-numeric count counts as 1; tabs and line breaks also become spaces before paragraphs
        // are matched.
        val xmlNet = xml
            .replace(Regex("<text:s(?: text:c=\"(\\d+)\")?/>")) { m ->
                // els espais seguits es redueixen a un de sol més avall
                if ((m.groupValues[1].toIntOrNull() ?: 1) > 0) " " else ""
            }
            .replace(Regex("<text:(tab|line-break)/>"), " ")

        val blocs = mutableListOf<Bloc>()
        val capitols = mutableListOf<Capitol>()
        // The \1 backreference makes a <text:h> close only at </text:h>. A self-closing <text:p/> is
        // an empty paragraph and opens nothing.
        for (pm in Regex("<text:(h|p)\\b([^>]*)(?<!/)>([\\s\\S]*?)</text:\\1>").findAll(xmlNet)) {
            // Only the tags are removed, so text inside spans or links stays in the paragraph.
            val interior = Regex("<[^>]+>").replace(pm.groupValues[3], "")
            val text = Text.entitats(interior).replace(Regex("\\s+"), " ").trim()
            if (text.isEmpty()) continue
            // Only a single-digit level is read; a heading with no level counts as 1 and becomes
            // TITOL, while level 2 or more becomes SUBTITOL.
            val nivell = Regex("outline-level=\"(\\d)\"").find(pm.groupValues[2])
                ?.groupValues?.get(1)?.toInt()
            val tipus = if (pm.groupValues[1] == "h")
                if ((nivell ?: 1) <= 1) TipusBloc.TITOL else TipusBloc.SUBTITOL
            else TipusBloc.PARAGRAF
            if (tipus != TipusBloc.PARAGRAF) capitols += Capitol(text, blocs.size)
            blocs += Bloc(text, tipus)
        }
        return Contingut(blocs, capitols)
    }

    // ---- RTF ----------------------------------------------------------------

    /** Destins no textuals d'un RTF que es salten sencers. */
    private val DESTINS_IGNORATS = setOf(
        "fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "footer",
        "headerl", "headerr", "footerl", "footerr", "xmlnstbl", "listtable",
        "listoverridetable", "rsidtbl", "generator", "themedata", "colorschememapping",
        "latentstyles", "datastore", "object", "fldinst", "filetbl", "revtbl",
        "pgdsctbl", "footnote",
    )

    /**
     * Extractor de text RTF: conserva els paràgrafs i els caràcters CP1252.
     * No és un parser complet: descarta imatges, capçaleres, llistes i altres
     * destins no textuals.
     */
    fun rtf(s: String): Contingut {
        // Characters collect in sb and are flushed into paragrafs at each paragraph control;
        // blocks are built only after the scan.
        val paragrafs = mutableListOf<String>()
        val sb = StringBuilder()
        val pila = ArrayDeque<Boolean>() // estat d'ignorant desat en obrir cada grup
        // ignorant is restored from pila at each '}', so a skipped destination ends with its
        // group, and an unmatched '}' resets it to false.
        var ignorant = false
        var ignorarAlternatius = 0
        var uc = 1
        var i = 0

        // Dropping a fallback character takes precedence over the ignore flag and is counted even
        // inside ignored groups.
        fun emet(c: Char) {
            if (ignorarAlternatius > 0) { ignorarAlternatius--; return }
            if (!ignorant) sb.append(c)
        }

        while (i < s.length) {
            val c = s[i]
            when (c) {
                '\n', '\r' -> i++
                '{' -> { pila.addLast(ignorant); i++ }
                '}' -> { ignorant = pila.removeLastOrNull() ?: false; i++ }
                '\\' -> {
                    // A backslash at the very end of the input is discarded.
                    if (i + 1 >= s.length) { i++; continue }
                    val d = s[i + 1]
                    when {
                        d == '\\' || d == '{' || d == '}' -> { emet(d); i += 2 }
                        d == '*' -> { ignorant = true; i += 2 } // grup de destí opcional
                        d == '\'' -> { // escapament cp1252: \'hh
                            val hex = s.substring(i + 2, minOf(i + 4, s.length))
                            hex.toIntOrNull(16)?.let { emet(Text.cp1252(it)) }
                            i += 4
                        }
                        d == '~' -> { emet('\u00A0'); i += 2 } // espai inseparable
                        d == '-' || d == '_' -> i += 2 // guionet opcional / inseparable
                        d == '\n' || d == '\r' -> { // \ al final de línia = salt de paràgraf
                            if (!ignorant) { paragrafs += sb.toString(); sb.clear() }
                            i += 2
                        }
                        d.isLetter() -> {
                            var j = i + 1
                            while (j < s.length && s[j].isLetter()) j++
                            val comanda = s.substring(i + 1, j)
                            var k = j
                            if (k < s.length && (s[k] == '-' || s[k].isDigit())) {
                                k++
                                while (k < s.length && s[k].isDigit()) k++
                            }
                            val arg = s.substring(j, k).toIntOrNull()
                            // l'espai que delimita la comanda es consumeix
                            i = k + (if (k < s.length && s[k] == ' ') 1 else 0)
                            when (comanda) {
                                "u" -> {
                                    arg?.let {
                                        val v = if (it < 0) it + 65536 else it
                                        emet(v.toChar())
                                        ignorarAlternatius = uc
                                    }
                                }
                                "uc" -> { uc = arg ?: 1; }
                                "par", "line", "page", "sect" -> {
                                    // Inside an ignored group no flush happens, so text from
                                    // headers or footnotes never starts a paragraph.
                                    if (!ignorant) { paragrafs += sb.toString(); sb.clear() }
                                }
                                "tab" -> emet(' ')
                                "lquote" -> emet('\u2018')
                                "rquote" -> emet('\u2019')
                                "ldblquote" -> emet('\u201C')
                                "rdblquote" -> emet('\u201D')
                                "endash" -> emet('\u2013')
                                "emdash" -> emet('\u2014')
                                "bullet" -> emet('\u2022')
                                else -> if (comanda in DESTINS_IGNORATS) ignorant = true
                            }
                        }
                        else -> i += 2 // símbols de control desconeguts
                    }
                }
                else -> { emet(c); i++ }
            }
        }
        // The final flush keeps any text after the last paragraph control.
        paragrafs += sb.toString()

        // Collapsing whitespace and dropping empty strings means repeated \par or blank lines
        // never produce empty blocks.
        val blocs = paragrafs
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .map { Bloc(it) }
        return Contingut(blocs, emptyList())
    }
}
