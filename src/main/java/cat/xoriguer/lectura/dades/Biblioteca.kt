package cat.xoriguer.lectura.dades

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Llegidors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Clock

/**
 * Biblioteca local: escaneja les carpetes triades per l'usuari (a més de la carpeta
 * de baixades) i manté el progrés, les anotacions i les col·leccions de cada llibre.
 */
class Biblioteca {
    var llibres by mutableStateOf<List<Llibre>>(emptyList())
        private set

    var escanejant by mutableStateOf(false)
        private set

    /** Carpetes que l'usuari ha afegit; les persistim entre sessions. */
    var carpetes by mutableStateOf(llegeixCarpetes())
        private set

    val anotacions = Anotacions()

    val diccionari = Diccionari()

    val estadistiques = Estadistiques()

    /** camí del llibre → progrés, persistit a progres.tsv. */
    val progres = mutableStateMapOf<String, Progres>().apply { putAll(llegeixProgres()) }

    /**
     * Identitat dels llibres per camí (empremta, mida i data): permet reconèixer un
     * llibre reanomenat o mogut. Es persisteix en cada escaneig.
     */
    private val identitats = llegeixIdentitats()

    /** Col·leccions d'usuari: nom → camins. */
    var colleccions by mutableStateOf(llegeixColleccions())
        private set

    suspend fun escaneja() {
        if (escanejant) return
        escanejant = true
        try {
            val trobats = withContext(Dispatchers.Default) {
                (carpetes + Plataforma.carpetaBaixades())
                    .distinct()
                    .flatMap { Plataforma.llistaFitxers(it) }
                    // Sense duplicats si una carpeta emmarca una altra.
                    .distinctBy { it.cami }
                    .mapNotNull { f -> Format.perNom(f.nom)?.let { f to it } }
            }
            // Indexem els anteriors: compartim les metadades carregades i només
            // llegim les de les entrades noves o que han canviat al disc.
            val anteriors = llibres.associateBy { it.cami }
            llibres = trobats.map { (f, format) ->
                val previ = anteriors[f.cami]
                if (previ != null && previ.modificat == f.modificat) previ
                else Llibre(f.cami, f.nom, format, f.mida, f.modificat, titolDeNom(f.nom), null)
            }

            // Metadades en un segon passatge (només on no en tenim de memòria).
            // Les entrades reaprofitades de l'escaneig anterior no es tornen a llegir.
            val amb = withContext(Dispatchers.Default) {
                llibres.map { llibre ->
                    if (llibre.autor == null && llibre.portada == null && anteriors[llibre.cami] !== llibre) {
                        val m = Llegidors.metadades(llibre.cami, llibre.format)
                        if (m != null) llibre.copy(
                            titol = m.titol ?: llibre.titol,
                            autor = m.autor,
                            serie = m.serie,
                            portada = m.portada,
                        ) else llibre
                    } else llibre
                }
            }
            llibres = amb

            // Empremta de cada llibre: es reaprofita la desada si la mida i la data
            // no han canviat; si no, es calcula de nou (en segon pla).
            val ids = withContext(Dispatchers.Default) {
                llibres.associate { llibre ->
                    val id = identitats[llibre.cami]
                        ?.takeIf { it.mida == llibre.mida && it.modificat == llibre.modificat }
                        ?.id
                        ?: Empremta.de(llibre.cami, llibre.mida)
                    llibre.cami to id
                }
            }
            llibres = llibres.map { ids[it.cami]?.let { id -> it.copy(id = id) } ?: it }
            for (llibre in llibres) {
                llibre.id?.let { id -> identitats[llibre.cami] = Identitat(id, llibre.mida, llibre.modificat) }
            }

            // Llibres moguts de lloc? Recuperem les seves dades.
            recuperaMoguts()
            desaIdentitats()
        } finally {
            escanejant = false
        }
    }

    /**
     * Rastreig de moguts: un camí que té dades (progrés, anotacions o col·leccions)
     * però ja no és a la biblioteca ni al disc s'ha mogut de fitxer. Si un llibre de
     * la biblioteca actual comparteix empremta amb ell i encara no té dades pròpies,
     * li passem les dades. Retorna quants n'ha recuperat.
     */
    fun recuperaMoguts(): Int {
        val nous = llibres.associateBy { it.cami }
        val nousPerId = llibres.filter { it.id != null }.groupBy { it.id!! }
        val ambDades = caminsAmbDades()
        var recuperats = 0
        for (vell in ambDades) {
            if (vell in nous || Plataforma.existeix(vell)) continue
            val id = identitats[vell]?.id ?: continue
            val candidat = nousPerId[id]?.firstOrNull { it.cami !in ambDades } ?: continue
            migra(vell, candidat.cami)
            recuperats++
        }
        return recuperats
    }

    private fun caminsAmbDades(): Set<String> =
        progres.keys + anotacions.totes.map { it.cami } + colleccions.values.flatten()

    /** L'empremta d'un camí carregat (per construir un enllaç), o null. */
    fun empremtaDe(cami: String): String? = identitats[cami]?.id

    /** El camí actual d'un llibre per la seva empremta (per resoldre un enllaç), o null. */
    fun camiDeEmpremta(id: String): String? = llibres.find { it.id == id }?.cami

    private fun llegeixIdentitats(): MutableMap<String, Identitat> {
        val map = mutableMapOf<String, Identitat>()
        Plataforma.llegeixDada("identitats.tsv")?.lines()?.forEach { línia ->
            val c = línia.split('\t')
            if (c.size >= 4) map[c[0]] = Identitat(c[1], c[2].toLongOrNull() ?: 0, c[3].toLongOrNull() ?: 0)
        }
        return map
    }

    /** Desa les identitats dels llibres presents o amb dades; la resta es descarta. */
    private fun desaIdentitats() {
        val presents = llibres.map { it.cami }.toSet()
        val vells = caminsAmbDades()
        identitats.keys.retainAll { it in presents || it in vells }
        Plataforma.desaDada(
            "identitats.tsv",
            identitats.entries.joinToString("\n") { (camí, id) -> "$camí\t${id.id}\t${id.mida}\t${id.modificat}" },
        )
    }

    /**
     * Afegeix un fitxer concret (camí absolut) al principi de la llista, amb les
     * metadades llegides (portada i autor inclosos). Retorna el llibre afegit; si el
     * format no es suporta, null.
     */
    suspend fun afegeix(cami: String): Llibre? {
        val nom = cami.substringAfterLast('/').substringAfterLast('\\')
        val format = Format.perNom(nom) ?: return null
        val base = Llibre(cami, nom, format, 0, 0, titolDeNom(nom), null)
        val llibre = withContext(Dispatchers.Default) {
            Llegidors.metadades(cami, format)?.let {
                base.copy(titol = it.titol ?: base.titol, autor = it.autor, serie = it.serie, portada = it.portada)
            } ?: base
        }
        llibres = listOf(llibre) + llibres.filter { it.cami != cami }
        return llibre
    }

    /** Afegeix el llibre a la col·lecció triada (creant-la si cal). */
    fun afegeixAColleccio(nom: String, llibre: Llibre) = canviaColleccions { map ->
        map + (nom to ((map[nom] ?: emptySet()) + llibre.cami))
    }

    fun treuDeColleccio(nom: String, llibre: Llibre) = canviaColleccions { map ->
        map + (nom to ((map[nom] ?: emptySet()) - llibre.cami))
    }

    /** Crea una col·lecció buida. */
    fun creaColleccio(nom: String) = canviaColleccions { map ->
        if (nom.isBlank() || nom.trim() in map) map else map + (nom.trim() to emptySet())
    }

    /** Esborra la col·lecció sencera (els llibres, no). */
    fun esborraColleccio(nom: String) = canviaColleccions { it - nom }

    private fun canviaColleccions(f: (Map<String, Set<String>>) -> Map<String, Set<String>>) {
        colleccions = f(colleccions)
        Plataforma.desaDada(
            "colleccions.tsv",
            colleccions.entries.joinToString("\n") { (nom, camins) ->
                if (camins.isEmpty()) nom else camins.joinToString("\n") { "$nom\t$it" }
            },
        )
    }

    private fun llegeixColleccions(): Map<String, Set<String>> {
        val map = mutableMapOf<String, MutableSet<String>>()
        Plataforma.llegeixDada("colleccions.tsv")?.lines()
            ?.filter { it.isNotBlank() }
            ?.forEach { línia ->
                val c = línia.split('\t', limit = 2)
                if (c.size == 2) map.getOrPut(c[0]) { mutableSetOf() }.add(c[1])
                else map.getOrPut(c[0]) { mutableSetOf() } // nom sense camins: col·lecció buida
            }
        return map
    }

    // ── manteniment del directori ─────────────────────────────────────────

    /** Clau d'agrupació per a la deteccio heuristica de duplicats (titol+autor). */
    private fun clauDuplicat(llibre: Llibre): String {
        val t = llibre.titol.lowercase().filter { it.isLetterOrDigit() }
        val a = llibre.autor?.lowercase()?.filter { it.isLetterOrDigit() } ?: ""
        return "$t|$a"
    }

    /** Grups de llibres que semblen el mateix (titol+autor coincidents, o mateix nom+mida). */
    fun duplicats(): List<List<Llibre>> {
        val perHeuristica = llibres.groupBy(::clauDuplicat).values.filter { it.size > 1 }
        val perCopia = llibres.filter { it.mida > 0 }
            .groupBy { it.nomFitxer.lowercase() to it.mida }.values.filter { it.size > 1 }
        return (perHeuristica + perCopia)
            .map { grup -> grup.sortedBy { it.cami } }
            .distinctBy { grup -> grup.map { it.cami }.toSet() } // el mateix grup no surt dues vegades
    }

    /**
     * Reanomena un llibre (només el nom, no el directori) i actualitza l'estat local.
     * Retorna el nou camí o null si no s'ha pogut.
     */
    fun reanomena(llibre: Llibre, nouNom: String): String? {
        val ext = llibre.nomFitxer.substringAfterLast('.', "")
        val amb = if (ext.isNotEmpty() && !nouNom.endsWith(".$ext", ignoreCase = true)) "$nouNom.$ext" else nouNom
        val nouCami = Plataforma.reanomena(llibre.cami, amb) ?: return null
        canviaCami(llibre, nouCami)
        return nouCami
    }

    /** Mou un llibre a un altre directori i n'actualitza l'estat. Retorna el nou camí. */
    fun mou(llibre: Llibre, carpeta: String): String? {
        val nouCami = Plataforma.mou(llibre.cami, carpeta) ?: return null
        canviaCami(llibre, nouCami)
        return nouCami
    }

    /** Esborra un llibre del disc i el treu de la llista en memòria. */
    fun esborra(llibre: Llibre): Boolean {
        val ok = Plataforma.esborra(llibre.cami)
        if (ok) llibres = llibres.filterNot { it.cami == llibre.cami }
        return ok
    }

    /** Substitueix el camí d'un llibre a la llista i migra les dades lligades. */
    private fun canviaCami(llibre: Llibre, nou: String) {
        val nom = nou.substringAfterLast('/').substringAfterLast('\\')
        llibres = llibres.map { if (it.cami == llibre.cami) it.copy(cami = nou, nomFitxer = nom) else it }
        identitats.remove(llibre.cami)?.let { identitat ->
            identitats[nou] = identitat
            desaIdentitats()
        }
        migra(llibre.cami, nou)
    }

    /**
     * Passa progressos, anotacions, estadístiques i col·leccions d'un camí a un altre:
     * s'usa quan un llibre canvia de camí sense canviar d'obra (reanomenar-lo, moure'l,
     * o recuperar-ne un de mogut en escanejar), per no perdre les seves dades.
     */
    private fun migra(vell: String, nou: String) {
        progres.remove(vell)?.let { p ->
            progres[nou] = p
            desaProgresTot()
        }
        anotacions.canviaCami(vell, nou)
        if (colleccions.values.any { vell in it }) canviaColleccions { map ->
            map.mapValues { (_, camins) -> if (vell in camins) (camins - vell) + nou else camins }
        }
        estadistiques.canviaCami(vell, nou)
    }

    private fun desaProgresTot() = Plataforma.desaDada(
        "progres.tsv",
        progres.entries.joinToString("\n") { (camí, p) ->
            "$camí\t${p.posicio}\t${p.desplacament}\t${p.percent}\t${p.darreraLectura}"
        },
    )

    /** Torna a llegir el progrés, les anotacions, les col·leccions i el diccionari des del disc. */
    fun recarrega() {
        progres.clear()
        progres.putAll(llegeixProgres())
        anotacions.recarrega()
        diccionari.recarrega()
        colleccions = llegeixColleccions()
    }

    /** Afegeix una carpeta a la biblioteca i desa la llista. */
    fun afegeixCarpeta(c: String) {
        if (c in carpetes) return
        carpetes = carpetes + c
        Plataforma.desaDada("carpetes.txt", carpetes.joinToString("\n"))
    }

    fun treuCarpeta(c: String) {
        carpetes = carpetes - c
        Plataforma.desaDada("carpetes.txt", carpetes.joinToString("\n"))
    }

    /** Desa el progrés i, si el llibre és gairebé acabat, el marca com a acabat a les estadístiques. */
    fun desaProgres(llibre: Llibre, posicio: Int, desplacament: Int, percent: Float) {
        progres[llibre.cami] =
            Progres(posicio, desplacament, percent.coerceIn(0f, 1f), Clock.System.now().toEpochMilliseconds())
        desaProgresTot()
        if (percent >= 1f - 1e-2f) estadistiques.marcaAcabat(llibre)
    }

    private fun llegeixCarpetes(): List<String> =
        Plataforma.llegeixDada("carpetes.txt")?.lines()?.filter { it.isNotBlank() }
            ?.takeIf { it.isNotEmpty() }
            // Sense carpetes pròpies: les habituals de cada plataforma.
            ?: Plataforma.carpetesPerDefecte()

    private fun llegeixProgres(): Map<String, Progres> =
        Plataforma.llegeixDada("progres.tsv")
            ?.lines()
            ?.mapNotNull { línia ->
                val c = línia.split('\t')
                if (c.size < 5) null
                else c[0] to Progres(c[1].toIntOrNull() ?: 0, c[2].toIntOrNull() ?: 0, c[3].toFloatOrNull() ?: 0f, c[4].toLongOrNull() ?: 0L)
            }
            ?.toMap()
            .orEmpty()

    companion object {
        /** Un títol llegible derivat del nom del fitxer. */
        fun titolDeNom(nom: String): String =
            nom.substringBeforeLast('.').replace('_', ' ').trim()
    }
}
