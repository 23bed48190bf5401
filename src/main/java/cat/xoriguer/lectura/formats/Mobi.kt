/*
 * Reads a MOBI or KF8 book held in a byte array. The constructor parses the PDB record table,
 * record 0's PalmDOC header, the optional MOBI header and its EXTH records into fields. Both
 * public methods read only those fields and the bytes. metadades() turns EXTH entries into a
 * title, authors and a cover image. contingut() joins the text records of the KF8 section (or of
 * record 0), strips their trailing entries, decompresses PalmDOC and passes the HTML to
 * Text.deHtml.
 */
package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import kotlin.math.max

// Lector de MOBI i AZW3 (KF8): un contenidor PDB amb registres comprimits amb PalmDOC
// (o sense compressió), text en UTF-8 o CP1252, i camps numèrics amb varint invertit. No
// decodifica Huffman/CDIC (compressio == 17480).
class Mobi(private val b: ByteArray) {
    /**
     * EXTH payloads keyed by record type; a list because a type can repeat, as record 100 does
     * once per author.
     */
    private val exth = mutableMapOf<Int, MutableList<ByteArray>>()
    /**
     * First record of the KF8 section, or -1 when EXTH 121 is absent.
     */
    private var kf8 = -1
    /**
     * Absolute start offset of each record; a record ends where the next begins, and the last one
     * ends at the end of the file.
     */
    private val registres: List<Int>
    private val record0Offset: Int
    private val compressio: Int
    private val nText: Int
    private val xifrat: Int
    private val tipusText: Int
    private val primeraImatge: Int
    private val flags: Int
    private val titolComplet: String?

    init {
        // Bytes 60..67 hold the PDB type and creator; the size minimum covers the record count at
        // 76.
        require(b.size > 78 && String(b.copyOfRange(60, 68).map { it.toInt().toChar() }.toCharArray()).let {
            it == "BOOKMOBI" || it == "TEXtREAd"
        }) { "No és un fitxer MOBI" }
        val nRegistres = u16(76)
        // Each table entry is 8 bytes starting at 78; only its first 4 bytes, the offset, are
        // read.
        require(nRegistres > 0 && b.size >= 78 + nRegistres * 8) { "No és un fitxer MOBI" }
        registres = List(nRegistres) { u32(78 + it * 8) }
        record0Offset = registres[0]
        // Record 0 must leave room for the 16-byte PalmDOC header read below.
        require(record0Offset in 0..b.size - 16) { "No és un fitxer MOBI" }
        compressio = u16(record0Offset)
        nText = u16(record0Offset + 8)
        xifrat = u16(record0Offset + 12)
        // The MOBI header follows the PalmDOC header at +16; 132 bytes cover every field read, up
        // to the EXTH flags at +128.
        val mobiHeader = b.size >= record0Offset + 132 &&
            String(CharArray(4) { (b[record0Offset + 16 + it].toInt() and 0xff).toChar() }) == "MOBI"
        if (mobiHeader) {
            val mobiHeaderLength = u32(record0Offset + 20)
            tipusText = u32(record0Offset + 28)
            primeraImatge = u32(record0Offset + 108)
            // Trailing-entry flags are read only from headers of at least 228 bytes; with 0, no
            // trailing data is stripped.
            flags = if (mobiHeaderLength >= 228 && record0Offset + 244 <= b.size) u16(record0Offset + 242) else 0
            val nomOffset = u32(record0Offset + 84)
            val nomLen = u32(record0Offset + 88)
            // The full-name offset is relative to record 0, and the check keeps the slice inside
            // the file.
            titolComplet = if (nomLen in 1..1000 && nomOffset in 0..b.size - record0Offset - nomLen) {
                text(b.copyOfRange(record0Offset + nomOffset, record0Offset + nomOffset + nomLen))
            } else null
            if (u32(record0Offset + 128) and 0x40 != 0) {
                llegeixExth(record0Offset + 16 + mobiHeaderLength)
            }
            // EXTH 121: primer registre de la part KF8
            exth[121]?.firstOrNull()?.let { kf8 = be32(it, 0) }
        } else {
            // Without a MOBI header, text is decoded as CP1252, no cover is found and no trailing
            // entries are removed.
            tipusText = 1252
            primeraImatge = -1
            flags = 0
            titolComplet = null
        }
    }

    private fun llegeixExth(p: Int) {
        // The EXTH header is 12 bytes: magic, length and record count.
        if (p < 0 || p > b.size - 12 || String(CharArray(4) { (b[p + it].toInt() and 0xff).toChar() }) != "EXTH") return
        val count = u32(p + 8)
        var i = p + 12
        repeat(count) {
            if (i + 8 > b.size) return
            val recordType = u32(i)
            val len = u32(i + 4)
            // A record's length includes its own 8-byte header; a bad length ends the loop and
            // keeps the records already read.
            if (len < 8 || len > b.size - i) return
            exth.getOrPut(recordType) { mutableListOf() }.add(b.copyOfRange(i + 8, i + len))
            i += len
        }
    }

    fun metadades(): Metadades {
        val title = exth[503]?.firstOrNull()?.let { text(it) } ?: titolComplet
        val authors = exth[100]?.joinToString(", ") { text(it) }?.takeIf { it.isNotBlank() }
        // The cover ordinal is relative to the first image record, so ordinal 3 with primeraImatge
        // 100 reads record 103.
        val coverOrdinal = (exth[201] ?: exth[202])?.firstOrNull()?.let { be32(it, 0) }
        return Metadades(title?.trim(), authors?.trim(), null, coverOrdinal
            ?.let { imatge(primeraImatge + it) })
    }

    private fun imatge(i: Int): ByteArray? = if (primeraImatge >= 0 && i in registres.indices) {
        val ini = registres[i]
        val fi = if (i + 1 < registres.size) registres[i + 1] else b.size
        // Slices of 8 bytes or fewer give null.
        if (ini in 0..fi && fi <= b.size) b.copyOfRange(ini, fi).takeIf { it.size > 8 } else null
    } else null

    fun contingut(): Contingut {
        if (xifrat != 0) error("Aquest llibre té DRM (protecció de còpia) i no es pot obrir.")
        if (compressio == 17480) error("Aquest MOBI fa servir la compressió Huffman, que encara no s'admet.")
        // Uses the KF8 section only when its record 0 lies in the file with room for the text
        // count at +8.
        val base = if (kf8 in 1..<registres.size && registres[kf8] in 0..b.size - 10) kf8 else 0
        val nText = if (base > 0) u16(registres[base] + 8) else this.nText
        val out = ByteArrayBuilder()
        for (i in 1..nText) {
            if (base + i >= registres.size) break
            val ini = registres[base + i]
            val fi = if (base + i + 1 < registres.size) registres[base + i + 1] else b.size
            if (ini < 0 || ini > fi || fi > b.size) continue
            // Trailing entries are cut before decompression; max keeps the range from going
            // negative.
            var raw = b.copyOfRange(ini, max(ini, fi - extres(ini, fi)))
            if (compressio == 2) raw = palmdoc(raw)
            out.append(raw)
        }
        val html = text(out.toByteArray()).replace(
            Regex("""<mbp:pagebreak\s*/?>""", RegexOption.IGNORE_CASE), "<p></p>",
        )
        val blocs = mutableListOf<Bloc>()
        val caps = mutableListOf<Capitol>()
        Text.deHtml(html, blocs, caps)
        return Contingut(blocs, caps)
    }

    // Mida de les dades extra al final d'un registre de text, segons els flags de la capçalera MOBI
    private fun extres(ini: Int, fi: Int): Int {
        fun varint(p: Int): Int {
            var v = 0; var sh = 0; var p = p
            while (p in (ini + 1)..fi) {
                val b = this.b[--p].toInt()
                v = v or ((b and 0x7F) shl sh)
                sh += 7
                if (b and 0x80 != 0 || sh >= 28) break
            }
            return v
        }
        // Each set flag above bit 0 is one trailing entry, read backwards from the end; its varint
        // is the entry's whole size. Example: flags 3 and a last byte 0x85 give n = 5.
        var f = flags shr 1; var n = 0
        while (f != 0) {
            if (f and 1 != 0) n += varint(fi - n)
            f = f shr 1
        }
        // Bit 0: the low two bits of the byte before the other entries, plus one, are more bytes
        // to cut; low bits 2 make n = 8.
        if (flags and 1 != 0 && fi - n - 1 in ini..<fi) n += (b[fi - n - 1].toInt() and 3) + 1
        return n.coerceIn(0, fi - ini)
    }

    /**
     * 65001 means UTF-8; any other value decodes each byte through Text.cp1252.
     */
    private fun text(x: ByteArray): String = if (tipusText == 65001) x.decodeToString()
    else buildString(x.size) { x.forEach { append(Text.cp1252(it.toInt() and 0xff)) } }
    private fun u16(p: Int) = (b[p].toInt() and 0xff) shl 8 or (b[p + 1].toInt() and 0xff)
    private fun u32(p: Int) = be32(b, p)

    companion object {
        fun be32(x: ByteArray, p: Int): Int =
            (x[p].toInt() and 0xff) shl 24 or ((x[p + 1].toInt() and 0xff) shl 16) or
                ((x[p + 2].toInt() and 0xff) shl 8) or (x[p + 3].toInt() and 0xff)

        // PalmDOC decoding: bytes 0 and 9..127 are literals, 1..8 copy that many following bytes,
        // and 192..255 give a space plus the byte xor 0x80.
        fun palmdoc(x: ByteArray): ByteArray {
            val out = ByteArrayBuilder(x.size * 2)
            var i = 0
            while (i < x.size) {
                val c = x[i++].toInt() and 0xff
                when {
                    c == 0 || c in 9..127 -> out.add(c)
                    c in 1..8 -> repeat(c) { if (i < x.size) out.add(x[i++].toInt() and 0xff) }
                    c in 128..191 -> {
                        if (i >= x.size) break
                        // A two-byte back-reference holds 11 bits of distance and 3 bits of length
                        // minus 3; for example, 0x80 0x4A gives dist 9 and len 5.
                        val v = (c shl 8) or (x[i++].toInt() and 0xff)
                        val dist = (v shr 3) and 0x7FF
                        val len = (v and 7) + 3
                        // Copying one byte at a time lets a reference repeat its own output when
                        // dist < len; a zero or too-large distance copies nothing.
                        if (dist != 0 && dist <= out.size) repeat(len) { out.add(out[out.size - dist]) }
                    }
                    else -> {
                        out.add(32)
                        out.add(c xor 0x80)
                    }
                }
            }
            return out.toByteArray()
        }
    }
}
