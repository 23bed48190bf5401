/*
 * Turns raw bytes into text and text into lists of Bloc and Capitol. decodifica strips a UTF-8
 * BOM, then reads UTF-16 when a UTF-16 BOM follows, and otherwise tries UTF-8, re-reading the
 * bytes as CP1252 when the result holds U+FFFD. deTextPla splits plain text into blocks and marks
 * chapter-like lines as titles. deHtml walks block-level tags, closing the pending block at each
 * one and appending to lists the caller owns. entitats, etiqueta and atribut are regex helpers
 * that deHtml and callers parsing XML share.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.TipusBloc

/**
 * Decodificació de bytes i extracció de text de fonts HTML i de text pla.
 */
object Text {

    /* --- decodificació de bytes → String --- */

    fun decodifica(bytes: ByteArray): String {
        var b = bytes
        // BOM UTF-8
        if (b.size >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte()) {
            // The UTF-16 checks below then run on the bytes after the BOM.
            b = b.copyOfRange(3, b.size)
        }
        // BOM UTF-16
        if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte()) return utf16(b, 2, true)
        if (b.size >= 2 && b[0] == 0xFE.toByte() && b[1] == 0xFF.toByte()) return utf16(b, 2, false)
        val txt = b.decodeToString()
        // Any U+FFFD, whether from a failed UTF-8 decode or present in the text itself, sends
        // every byte one-to-one through cp1252.
        if (txt.contains('\uFFFD')) {
            // No era UTF-8 vàlid
            return buildString(b.size) { b.forEach { append(cp1252(it.toInt() and 0xFF)) } }
        }
        return txt
    }

    /**
     * Reads byte pairs from from onward, so a trailing odd byte is dropped. Surrogate pairs pass
     * through as two chars. Example: little-endian 0x41 0x00 gives lo=0x41, hi=0, hence 'A'.
     */
    private fun utf16(b: ByteArray, from: Int, little: Boolean): String {
        val sb = StringBuilder()
        var i = from
        while (i + 1 < b.size) {
            val lo = b[i].toInt() and 0xFF
            val hi = b[i + 1].toInt() and 0xFF
            sb.append((if (little) (hi shl 8) or lo else (lo shl 8) or hi).toChar())
            i += 2
        }
        return sb.toString()
    }

    private val CP1252 = "\u20AC\u0081\u201A\u0192\u201E\u2026\u2020\u2021\u02C6\u2030\u0160\u2039\u0152\u008D\u017D\u008F" +
        "\u0090\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u02DC\u2122\u0161\u203A\u0153\u009D\u017E\u0178"
    /**
     * Only 0x80..0x9F go through the table (0x80 is index 0). Every other value maps to the same
     * code point.
     */
    fun cp1252(v: Int): Char = if (v in 0x80..0x9F) CP1252[v - 0x80] else v.toChar()

    /* --- TXT: convenció de llibre de text pla --- */

    fun deTextPla(s: String): Contingut {
        // CRLF is handled before lone CR so that each CRLF becomes a single newline.
        val normal = s.replace("\r\n", "\n").replace('\r', '\n')
        // With any blank line present, blocks are separated by blank or whitespace-only lines;
        // otherwise each line is a block.
        val parts = if ("\n\n" in normal) normal.split(Regex("\n\\s*\n")) else normal.split('\n')
        val blocs = parts
            .map { it.replace(Regex("\\s+"), " ").trim() }
            .filter { it.isNotEmpty() }
            .map(::Bloc)
        // The index stored is the position in blocs after empty parts were dropped, which is also
        // its position in out.
        val caps = blocs.withIndex()
            .filter { (_, b) ->
                b.text.length < 60 && b.text.matches(Regex("^(cap[ií]tol|chapter|cap[ií]tulo|part|parte)\\b.*", RegexOption.IGNORE_CASE))
            }
            .map { (i, b) -> Capitol(b.text, i) }
        val indexos = caps.map { it.bloc }.toSet()
        val out = blocs.mapIndexed { i, b -> if (i in indexos) b.copy(tipus = TipusBloc.TITOL) else b }
        return Contingut(out, caps)
    }

    /* --- HTML --- */

    private val reBloc = Regex(
        "<(/?)(p|div|h[1-6]|li|br|tr|blockquote|section|title|subtitle|v|stanza|empty-line)\\b[^>]*?(/?)>",
        RegexOption.IGNORE_CASE
    )

    fun deHtml(html: String, sortida: MutableList<Bloc>, capitols: MutableList<Capitol>) {
        // With no "<body", substringAfter returns html itself, so the identity check tells whether
        // a body tag was found. The rest of that tag up to '>' is then skipped.
        val despresBody = html.substringAfter("<body", html)
        var s = if (despresBody !== html) despresBody.substringAfter('>') else html
        // The backreference makes each removal end at the closing tag of the same name, contents
        // included.
        s = s.replace(Regex("<(script|style|head)\\b[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), "")

        var tipus = TipusBloc.PARAGRAF
        var blocActual = StringBuilder()

        // A title-like block shorter than 120 chars is also recorded as a Capitol at its index in
        // sortida. Longer text is stored as a paragraph. The buffer is always cleared.
        fun tanca() {
            // Treu les etiquetes, decodifica les entitats i normalitza els espais
            val net = blocActual.toString().replace(reEtiqueta, "")
            val t = entitats(net).replace(reEspais, " ").trim()
            if (t.isNotEmpty()) {
                if (tipus != TipusBloc.PARAGRAF && t.length < 120) capitols.add(Capitol(t, sortida.size))
                sortida.add(Bloc(t, if (t.length < 120) tipus else TipusBloc.PARAGRAF))
            }
            blocActual.setLength(0)
        }

        var pos = 0
        // Every block tag, opening or closing, ends the pending block. Text between tags
        // accumulates, and inline tags are stripped later in tanca.
        for (m in reBloc.findAll(s)) {
            blocActual.append(s, pos, m.range.first)
            pos = m.range.last + 1
            val tancant = m.groupValues[1] == "/"
            val tag = m.groupValues[2].lowercase()
            tanca()
            if (!tancant) {
                // A <p> inside a heading keeps the heading type. Any other opening tag resets it
                // to paragraph.
                tipus = when (tag) {
                    "h1", "h2", "title" -> TipusBloc.TITOL
                    "h3", "h4", "subtitle" -> TipusBloc.SUBTITOL
                    else -> if (tipus != TipusBloc.PARAGRAF && tag == "p") tipus else TipusBloc.PARAGRAF
                }
            } else if (tag.startsWith("h") || tag == "title" || tag == "subtitle") {
                // Closing tags other than headings leave tipus unchanged.
                tipus = TipusBloc.PARAGRAF
            }
        }
        // Text after the last tag forms the final block.
        blocActual.append(s, pos, s.length)
        tanca()
    }

    private val reEtiqueta = Regex("<[^>]*>")
    private val reEspais = Regex("\\s+")
    private val reEntitat = Regex("&(#[xX][0-9a-fA-F]+|#[0-9]+|[A-Za-z][A-Za-z0-9]*);")

    fun entitats(s: String): String =
        reEntitat.replace(s) { m ->
            val nom = m.groupValues[1]
            when {
                // A malformed or overflowing number leaves the entity text unchanged.
                nom.startsWith("#x", ignoreCase = true) -> nom.substring(2).toIntOrNull(16)?.let { codi(it) } ?: m.value
                nom.startsWith("#")  -> nom.substring(1).toIntOrNull()?.let { codi(it) } ?: m.value
                else -> NOMS[nom] ?: NOMS[nom.lowercase()] ?: m.value
            }
        }

    /**
     * Code points from 0x10000 become a surrogate pair. Example: 0x1F600 gives x=0xF600, high
     * 0xD800+0x3D=0xD83D and low 0xDC00+0x200=0xDE00.
     */
    private fun codi(c: Int): String =
        if (c < 0x10000) c.toChar().toString()
        else { val x = c - 0x10000; charArrayOf((0xD800 + (x shr 10)).toChar(), (0xDC00 + (x and 0x3FF)).toChar()).concatToString() }

    /**
     * Names are looked up as written, then lowercased. Unknown names are left as they are.
     */
    private val NOMS = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00A0", "laquo" to "«", "raquo" to "»", "mdash" to "—", "ndash" to "–",
        "hellip" to "…", "middot" to "·", "lsquo" to "‘", "rsquo" to "’",
        "ldquo" to "“", "rdquo" to "”", "iexcl" to "¡", "iquest" to "¿",
        "copy" to "©"
    )

    /** Contingut de la primera etiqueta `nom`, sense etiquetes internes ni espais sobrants; null si queda buit. */
    fun etiqueta(xml: String, nom: String): String? {
        // A namespace prefix is optional on both tags and need not match. The lazy group stops at
        // the first closing tag.
        val m = Regex("<(?:[\\w-]+:)?$nom\\b[^>]*>([\\s\\S]*?)</(?:[\\w-]+:)?$nom>", RegexOption.IGNORE_CASE).find(xml) ?: return null
        return entitats(reEtiqueta.replace(m.groupValues[1], "")).replace(reEspais, " ").trim().ifEmpty { null }
    }

    /**
     * The lookbehind rejects names embedded in longer ones such as data-nom. Only quoted values
     * match, ending at the same quote character.
     */
    fun atribut(etiqueta: String, nom: String): String? =
        Regex("(?<![\\w-])$nom\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE).find(etiqueta)?.groupValues?.get(2)
}
