package cat.xoriguer.lectura.dades

import cat.xoriguer.lectura.Plataforma

/** Sincronització entre dispositius a través d'una carpeta comuna.
 *  Per a cada llibre es conserva el progrés amb el valor més alt; les anotacions locals es mantenen
 *  i s'hi afegeixen les remotes que falten; les col·leccions, el diccionari i el catàleg es fusionen. */
object Sincronitzacio {

    private const val SUBCARPETA = "Lectura Xoriguer - dades"
    private fun remot(nom: String) = "${carpeta}/$SUBCARPETA/$nom"

    /** La carpeta de sincronització triada, o `null` si no n'hi ha cap. */
    var carpeta: String?
        get() = Plataforma.llegeixDada("sincro.txt")?.trim()?.takeIf { it.isNotEmpty() }
        set(v) = Plataforma.desaDada("sincro.txt", v.orEmpty())

    /** Obre el selector de carpeta i, si se'n tria una, la desa com a carpeta de sincronització. */
    suspend fun triaCarpeta(): String? = Plataforma.triaCarpeta()?.also { carpeta = it }

    /** Un fitxer remot que hi és però no es pot llegir fa fallar la sincronització: no es pot
     *  tractar com si no hi fos, o la fusió sobreescriuria les dades dels altres dispositius. */
    private fun llegeixRemot(nom: String): String? =
        if (Plataforma.existeix(remot(nom))) Plataforma.llegeix(remot(nom)).decodeToString() else null

    /** Fusiona les dades locals amb les de la carpeta remota i desa el resultat als dos llocs. Retorna
     *  un missatge amb quants elements s'han afegit des d'altres dispositius, o una cadena buida si cap. */
    fun sincronitza(bib: Biblioteca): String {
        val carpeta = carpeta ?: return "No hi ha cap carpeta triada."
        Plataforma.creaCarpeta("$carpeta/$SUBCARPETA")
        val perFitxer = bib.llibres.associateBy { it.nomFitxer.lowercase() }

        // Identitats remotes (camí → empremta): permeten reconèixer el mateix llibre encara que el
        // camí sigui diferent en aquest dispositiu.
        val identitats = llegeixRemot("identitats.tsv")
            ?.lines()?.mapNotNull { l -> l.split('\t').takeIf { it.size >= 2 }?.let { it[0] to it[1] } }
            ?.toMap().orEmpty()

        fun camiLocal(cami: String): String {
            if (bib.llibres.any { it.cami == cami }) return cami
            identitats[cami]?.let { bib.camiDeEmpremta(it) }?.let { return it }
            return perFitxer[cami.substringAfterLast('/').substringAfterLast('\\').lowercase()]?.cami ?: cami
        }
        // Elements nous arribats d'altres dispositius
        var canvis = 0

        // Progressos: per a cada llibre, conserva la còpia amb el valor més alt a la cinquena columna.
        // Els camins remots es tradueixen al camí local amb `camiLocal`.
        val progressos = mutableMapOf<String, List<String>>()
        fun afegeixProgres(text: String?, remot: Boolean) {
            text?.lines()?.forEach { l ->
                val c = l.split('\t')
                if (c.size >= 5) {
                    val key = if (remot) camiLocal(c[0]) else c[0]
                    val actual = progressos[key]
                    if (actual == null || (c[4].toLongOrNull() ?: 0L) > (actual[4].toLongOrNull() ?: 0L)) {
                        if (remot && actual == null) canvis++
                        progressos[key] = listOf(key) + c.drop(1)
                    }
                }
            }
        }
        afegeixProgres(Plataforma.llegeixDada("progres.tsv"), remot = false)
        afegeixProgres(llegeixRemot("progres.tsv"), remot = true)
        desaTot("progres.tsv", progressos.values.joinToString("\n") { it.joinToString("\t") })

        // Anotacions: per a cada id es manté la local; les remotes que falten entren ja traslladades
        // al camí del llibre d'aquí.
        val anotacions = mutableMapOf<String, Anotacio>()
        Plataforma.llegeixDada("anotacions.tsv")?.lines()
            ?.mapNotNull { Anotacions.deLinia(it) }?.forEach { anotacions[it.id] = it }
        llegeixRemot("anotacions.tsv")?.lines()?.mapNotNull { Anotacions.deLinia(it) }?.forEach { a ->
            if (a.id !in anotacions) {
                anotacions[a.id] = a.copy(cami = camiLocal(a.cami))
                canvis++
            }
        }
        desaTot("anotacions.tsv", anotacions.values.joinToString("\n") { Anotacions.aLinia(it) })

        // Col·leccions: per a cada col·lecció, la unió dels seus llibres; les buides es desen només amb el nom.
        val colleccions = mutableMapOf<String, MutableSet<String>>()
        fun afegeixColl(text: String?, remot: Boolean) {
            text?.lines()?.filter { it.isNotBlank() }?.forEach { l ->
                val c = l.split('\t', limit = 2)
                val ítems = colleccions.getOrPut(c[0]) { mutableSetOf() }
                if (c.size == 2) ítems += if (remot) camiLocal(c[1]) else c[1]
            }
        }
        afegeixColl(Plataforma.llegeixDada("colleccions.tsv"), remot = false)
        afegeixColl(llegeixRemot("colleccions.tsv"), remot = true)
        desaTot(
            "colleccions.tsv",
            colleccions.entries.joinToString("\n") { (k, ítems) ->
                if (ítems.isEmpty()) k else ítems.joinToString("\n") { "$k\t$it" }
            },
        )

        // Les identitats remotes, completades amb les empremtes dels llibres locals, només es desen a la carpeta remota.
        val totesIdentitats = identitats + bib.llibres.mapNotNull { l -> l.id?.let { l.cami to it } }
        Plataforma.escriu(
            remot("identitats.tsv"),
            totesIdentitats.entries.joinToString("\n") { (k, v) -> "$k\t$v" }.encodeToByteArray(),
        )

        // Diccionari i catàleg: fusió simple de línies úniques.
        for (nom in listOf("diccionari.tsv", "cataleg.tsv")) {
            val linies = mutableMapOf<String, String>()
            fun afegeix(text: String?) {
                text?.lines()?.filter { it.isNotBlank() }?.forEach { l ->
                    val columnes = l.split('\t')
                    val clau = if (nom == "diccionari.tsv") {
                        (columnes.take(3).getOrElse(0) { "" }.lowercase() + "|" + columnes.getOrElse(2) { "" })
                    } else {
                        columnes.take(2).joinToString()
                    }
                    linies.putIfAbsent(clau, l)
                }
            }
            afegeix(Plataforma.llegeixDada(nom))
            afegeix(llegeixRemot(nom))
            desaTot(nom, linies.values.joinToString("\n"))
        }
        bib.recarrega()
        return if (canvis == 0) "" else "S'han afegit $canvis elements d'altres dispositius."
    }

    private fun desaTot(nom: String, text: String) {
        Plataforma.desaDada(nom, text)
        Plataforma.escriu(remot(nom), text.encodeToByteArray())
    }
}
