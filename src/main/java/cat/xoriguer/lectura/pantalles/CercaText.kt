package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Contingut

/** Una coincidència de la cerca: el bloc i el rang de caràcters, de [ini] (inclòs) a [fi] (exclòs). */
data class Troballa(val bloc: Int, val ini: Int, val fi: Int)

/** Cerca de text dins del contingut.
 *  No distingeix majúscules/minúscules. */
object CercaText {
    /**
     * AMB and SENSE are aligned index by index: each has 24 chars.
     */
    private const val AMB = "àáâäãèéêëìíîïòóôöõùúûüçñ"
    private const val SENSE = "aaaaaeeeeiiiiooooouuuucn"

    /** Normalitza per a la cerca: minúscules i sense diacrítics (`à`→`a`…). El mateix
     *  tractament als blocs i a la cerca fa que «canco» trobi «cançó». */
    fun normalitza(s: String): String {
        val sb = StringBuilder(s.length)
        // Each char maps to exactly one char, so positions in the normalized text match positions
        // in the original block.
        for (ch in s) {
            val c = Character.toLowerCase(ch)
            val i = AMB.indexOf(c)
            sb.append(if (i >= 0) SENSE[i] else c)
        }
        return sb.toString()
    }

    fun cerca(c: Contingut, q: String, maxim: Int = 500): List<Troballa> {
        val qn = normalitza(q.trim())
        // Queries shorter than 2 chars after trimming find nothing.
        if (qn.length < 2) return emptyList()
        val out = ArrayList<Troballa>()
        c.blocs.forEachIndexed { bi, bl ->
            val t = normalitza(bl.text)
            var i = t.indexOf(qn)
            while (i >= 0) {
                out.add(Troballa(bi, i, i + qn.length))
                // The cap counts across all blocks, not per block.
                if (out.size >= maxim) return out
                // Matches don't overlap: "aa" in "aaa" gives one hit.
                i = t.indexOf(qn, i + qn.length)
            }
        }
        return out
    }
}
