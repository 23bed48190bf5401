package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma

/**
 * Empremta d'un contingut a partir de la mida i dels bytes de l'inici i del final.
 * No és criptogràfica.
 */
object Empremta {

    /** Nombre de bytes que se n'agafen a cada extrem. */
    private const val TROS = 64 * 1024

    /** Empremta en text, o null si el contingut no es pot llegir. */
    fun de(cami: String, mida: Long): String? {
        val (inici, final) = Plataforma.extrems(cami, TROS) ?: return null
        // The hash of the end seeds the hash of the start, so both ends feed one value.
        val hash = fnv(inici, fnv(final))
        return "${mida.toString(36)}-${hash.toULong().toString(16)}"
    }

    /** Hash FNV-1a de 64 bits, suficient com a empremta no criptogràfica. */
    fun fnv(bytes: ByteArray, llavor: Long = -0x340d631b7bdddcdbL): Long {
        var h = llavor
        for (b in bytes) {
            // Masking with 0xFF stops signed bytes from sign-extending, so byte -1 is mixed in as
            // 255.
            h = h xor (b.toLong() and 0xFF)
            h *= 0x100000001b3L
        }
        return h
    }
}
