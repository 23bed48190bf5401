/*
 * Stores the library's view, sort order and grouping in biblioteca.txt as three enum names, one
 * per line in that order, and reads them back.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.Plataforma

data class PrefsBiblio(
    val vista: Vista = Vista.QUADRICULA,
    val ordre: Ordre = Ordre.RECENTS,
    val grup: Grup = Grup.CAP
) {
    fun desa() {
        Plataforma.desaDada("biblioteca.txt", "${vista.name}\n${ordre.name}\n${grup.name}")
    }

    companion object {
        /**
         * A missing file, fewer than three lines or an unknown name throws inside runCatching, so
         * every setting falls back to its default.
         */
        fun carrega(): PrefsBiblio = runCatching {
            val l = Plataforma.llegeixDada("biblioteca.txt")!!.lines()
            PrefsBiblio(
                Vista.valueOf(l[0]),
                Ordre.valueOf(l[1]),
                Grup.valueOf(l[2])
            )
        }.getOrDefault(PrefsBiblio())
    }
}
