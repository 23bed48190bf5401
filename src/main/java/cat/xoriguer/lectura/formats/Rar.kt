package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.ArxiuZip

/**
 * Lector de fitxers **RAR 4 i 5**, sense dependències externes.
 *
 * Recorre les capçaleres de bloc, resol els noms de les entrades i en guarda
 * les offsets de les dades, sense descomprimir res. Només es poden llegir les
 * entrades emmagatzemades sense comprimir ni xifrar; les altres entrades de
 * fitxer es compten a [comprimits].
 */
class Rar private constructor(
    private val bytes: ByteArray,
    private val entrades: Map<String, LongRange>,
    /** Entrades que no es poden llegir (comprimides, xifrades o truncades). */
    val comprimits: Int,
) : ArxiuZip {

    override val noms: List<String> = entrades.keys.toList()

    override fun llegeix(nom: String): ByteArray? =
        entrades[nom]?.let { bytes.copyOfRange(it.first.toInt(), it.last.toInt() + 1) }

    /**
     * The whole archive is already in memory, so there is nothing to release.
     */
    override fun tanca() = Unit

    companion object {
        private val SIG4 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)
        private val SIG5 = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)

        fun esRar(b: ByteArray): Boolean = comenca(b, SIG4) || comenca(b, SIG5)

        private fun comenca(bytes: ByteArray, sig: ByteArray): Boolean =
            bytes.size >= sig.size && sig.indices.all { bytes[it] == sig[it] }

        /** Obre el RAR: directori complet, noms i offsets, sense descomprimir res. */
        fun obre(b: ByteArray): Rar = when {
            comenca(b, SIG5) -> rar5(b)
            comenca(b, SIG4) -> rar4(b)
            else -> error("No és un fitxer RAR")
        }

        private fun u16(bytes: ByteArray, p: Int): Int =
            (bytes[p].toInt() and 0xFF) or ((bytes[p + 1].toInt() and 0xFF) shl 8)

        private fun u32(bytes: ByteArray, p: Int): Long =
            (u16(bytes, p).toLong() and 0xFFFF) or ((u16(bytes, p + 2).toLong() and 0xFFFF) shl 16)

        // RAR 4: blocs amb cada capçalera → (tipus, indicadors, mida, mida de
        // les dades a afegir si n'hi ha). L'entrada és el tipus 0x74.
        private fun rar4(bytes: ByteArray): Rar {
            val entrades = LinkedHashMap<String, LongRange>()
            var comprimits = 0
            var p = SIG4.size
            while (p + 7 <= bytes.size) {
                val tipus = bytes[p + 2].toInt() and 0xFF
                val flags = u16(bytes, p + 3)
                val mida = u16(bytes, p + 5)
                // A size below the 7 fixed bytes would not move p past this header, so the scan
                // stops there.
                if (mida < 7) break
                // The added-data size exists only when flag 0x8000 is set. Otherwise the block is
                // header-only and is skipped by mida alone.
                val dades = if (flags and 0x8000 != 0 && p + 11 <= bytes.size) u32(bytes, p + 7) else 0L
                if (tipus == 0x74 && p + 32 <= bytes.size) {      // entrada de fitxer
                    var mida64 = u32(bytes, p + 7)        // mida de les dades comprimides
                    val metode = bytes[p + 25].toInt() and 0xFF
                    val midaNom = u16(bytes, p + 26)
                    var q = p + 32                        // el nom va després dels camps fixos
                    if (flags and 0x100 != 0) {           // mides de 64 bits
                        if (q + 8 > bytes.size) break
                        mida64 = mida64 or (u32(bytes, q) shl 32); q += 8
                    }
                    val nom = bytes.copyOfRange(q, (q + midaNom).coerceAtMost(bytes.size))
                        .let { n ->
                            val zero = n.indexOf(0)
                            // Only the bytes before the first zero form the name.
                            if (zero >= 0) n.copyOfRange(0, zero) else n
                        }.decodeToString().replace('\\', '/')

                    val inici = p.toLong() + mida
                    when {
                        // When all three bits of 0xE0 are set, the entry is a directory. It is
                        // neither listed nor counted.
                        flags and 0xE0 == 0xE0 -> Unit     // directori
                        metode == 0x30 && flags and 0x4 == 0 -> {
                            // només entrades emmagatzemades i sense xifrar
                            val fi = inici + mida64
                            // A repeated name overwrites the earlier range but keeps its first
                            // position in noms.
                            if (mida64 >= 0 && fi <= bytes.size) entrades[nom] = inici until fi else comprimits++
                        }
                        else -> comprimits++
                    }
                    val seguent = p.toLong() + mida + mida64
                    // The high word shifted by 32 can set the sign bit. A negative or
                    // out-of-bounds size ends the scan instead of jumping.
                    if (mida64 < 0 || seguent > bytes.size) break
                    p = seguent.toInt()
                } else {
                    if (tipus == 0x7B) break              // acabament → fi
                    val seguent = p.toLong() + mida + dades
                    if (seguent > bytes.size) break
                    p = seguent.toInt()
                }
            }
            return Rar(bytes, entrades, comprimits)
        }

        // RAR 5: enters de mida variable (7 bits + continuació). Cada capçalera
        // porta: CRC, mida de la capçalera, tipus, indicadors, mida de l'àrea
        // extra i mida de les dades, si els indicadors ho diuen.
        private fun vint(bytes: ByteArray, p: Int): Pair<Long, Int> {
            var valor = 0L
            var i = 0
            // Input cut short returns the bits read so far. The count is 0 when p is already past
            // the end.
            while (p + i < bytes.size && i < 10) {
                val b = bytes[p + i].toInt()
                // Low 7 bits come first. For example, 0x85 0x01 gives 5 + (1 shl 7) = 133, using 2
                // bytes.
                valor = valor or ((b and 0x7F).toLong() shl (7 * i))
                i++
                if (b and 0x80 == 0) break
            }
            return valor to i
        }

        /** L'àrea extra [ini, fi) d'una entrada RAR 5 té un registre de xifratge (tipus 1)? */
        private fun xifrat(bytes: ByteArray, ini: Long, fi: Long): Boolean {
            var r = ini
            // Each record is its size (counted from the type), its type and its data.
            while (r >= 0 && r < fi && r < bytes.size) {
                val (mida, n) = vint(bytes, r.toInt())
                if (n == 0 || mida <= 0) break
                if (vint(bytes, r.toInt() + n).first == 1L) return true
                r += n + mida
            }
            return false
        }

        private fun rar5(bytes: ByteArray): Rar {
            val entrades = LinkedHashMap<String, LongRange>()
            var comprimits = 0
            var p = SIG5.size
            while (p + 6 < bytes.size) {
                // The 4 CRC bytes are skipped. The size counts from the byte after this field.
                val (mida, n1) = vint(bytes, p + 4)          // capçalera després del CRC
                val inici = p + 4 + n1
                var q = inici
                val (tipus, n2) = vint(bytes, q); q += n2
                val (flags, n3) = vint(bytes, q); q += n3
                val extra = if (flags and 0x1L != 0L) vint(bytes, q).also { q += it.second }.first else 0L
                val comp = if (flags and 0x2L != 0L) vint(bytes, q).also { q += it.second }.first else 0L

                if (tipus == 2L) {                            // entrada de fitxer
                    val (flagsFitxer, n4) = vint(bytes, q); q += n4
                    val (_, n5) = vint(bytes, q); q += n5     // mida sense comprimir
                    val (_, n6) = vint(bytes, q); q += n6     // atributs
                    if (flagsFitxer and 0x2L != 0L) q += 4    // temps de modificació
                    if (flagsFitxer and 0x4L != 0L) q += 4    // CRC de les dades
                    val (info, n7) = vint(bytes, q); q += n7  // informació de compressió
                    val (_, n8) = vint(bytes, q); q += n8     // sistema
                    val (longNom, n9) = vint(bytes, q); q += n9
                    val iniciNom = q.coerceAtMost(bytes.size)
                    // The name is clamped to the buffer so copyOfRange cannot throw on a truncated
                    // header.
                    val fiNom = (q.toLong() + longNom).coerceIn(iniciNom.toLong(), bytes.size.toLong()).toInt()
                    val nom = bytes.copyOfRange(iniciNom, fiNom).decodeToString()
                    // Bits 7..9 of the compression info hold the method, and 0 means stored.
                    val metode = (info shr 7) and 0x7

                    val fi = inici.toLong() + mida            // capçalera → dades
                    if (flagsFitxer and 0x1L == 0L) {         // no és un directori
                        // RAR 5 marks an encrypted file only with a record in the extra area.
                        if (metode == 0L && !xifrat(bytes, fi - extra, fi)) {
                            val fiArxiu = fi + comp
                            // The check fiArxiu >= fi rejects sizes whose sum overflowed.
                            if (mida >= 0 && comp >= 0 && fiArxiu >= fi && fiArxiu <= bytes.size) {
                                entrades[nom] = fi until fiArxiu
                            } else comprimits++
                        } else comprimits++
                    }
                }
                // Each such header adds one to comprimits, whatever files follow.
                if (tipus == 4L) comprimits++                 // xifrat → no decodificable
                if (tipus == 5L) break                        // acaba l'arxiu
                val seguent = inici.toLong() + mida + comp
                // Each header must move p strictly forward. A zero or negative size could
                // otherwise keep the loop on the same header forever.
                if (seguent <= p || seguent > bytes.size) break  // evita bucles amb dades corruptes
                p = seguent.toInt()
            }
            return Rar(bytes, entrades, comprimits)
        }
    }
}
