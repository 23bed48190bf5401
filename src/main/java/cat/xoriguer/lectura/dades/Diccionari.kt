package cat.xoriguer.lectura.dades

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.formats.Json
import cat.xoriguer.lectura.formats.obj
import cat.xoriguer.lectura.formats.text
import kotlin.time.Clock

/**
 * Llista de paraules consultades, desada en un fitxer TSV (una paraula per línia), i cerca de
 * definicions al Viccionari.
 */
class Diccionari(private val fitxer: String? = "diccionari.tsv") {

    val paraules: SnapshotStateList<Paraula> = mutableStateListOf()

    init {
        recarrega()
    }

    fun recarrega() {
        paraules.clear()
        paraules.addAll(
            fitxer?.let { Plataforma.llegeixDada(it) }?.lines().orEmpty()
                .mapNotNull {
                    val c = it.split('\t')
                    // Lines with fewer than five tab fields, such as an empty line, are dropped;
                    // an unreadable date becomes 0.
                    if (c.size < 5) null
                    else Paraula(c[0], c[1].replace("\\n", "\n"), c[2], c[3], c[4].toLongOrNull() ?: 0L)
                }
        )
    }

    /** Desa la consulta al capdavant: substitueix una versió anterior de la mateixa paraula i idioma. */
    fun desa(paraula: String, definicio: String, idioma: String, llibre: String) {
        // The word is compared case-insensitively and the language exactly; the newest entry is
        // inserted first.
        paraules.removeAll { it.paraula.equals(paraula, true) && it.idioma == idioma }
        paraules.add(0, Paraula(paraula, definicio, idioma, llibre, Clock.System.now().toEpochMilliseconds()))
        desaFitxer()
    }

    fun esborra(p: Paraula) {
        paraules.remove(p)
        desaFitxer()
    }

    private fun desaFitxer() {
        // With a null file name the list lives only in memory.
        fitxer?.let {
            Plataforma.desaDada(it, paraules.joinToString("\n") { p ->
                listOf(p.paraula, p.definicio.replace("\t", " ").replace("\n", "\\n"), p.idioma, p.llibre.replace("\t", " "), p.data.toString()).joinToString("\t")
            })
        }
    }

    companion object {
        /** Nom humà de la secció del Wiktionary per a cada idioma disponible. */
        private val NOMS = mapOf(
            "ca" to "Català", "es" to "Español", "en" to "English",
            "fr" to "Français", "it" to "Italiano", "pt" to "Português",
        )

        /** Seccions que no es mostren. */
        private val FORA = Regex("(Pronúncia|Etimologia|Etimología|Etymology|Pronunciation|Derivats|Compostos|Traduccions|Traducciones|Translations|Miscel·lània|Vegeu també|Véase también|See also|Locuciones|Referencias|Referències|Anagrames|Anagrams|Informació|Información|Notes|Further reading|Relacionats|Hipònims|Hiperònims)", RegexOption.IGNORE_CASE)

        /** Subseccions que es mostren encara que siguin de nivell 4 o més. */
        private val UTILS = Regex("(Sinònims|Sinónimos|Synonyms|Antònims|Antónimos|Antonyms|Variants)", RegexOption.IGNORE_CASE)

        /** Línies de soroll (pronúncia, etimologia, rimes, síl·labes, ...) que es descarten. */
        private val SOROLL = Regex("^(Pronúncia|Etimologia|Etimología|Rimes|Rima|Síl·labes|Sílabas|Separació|Anagrames|Homòfons|Parònims|Accentuació|Pronunciación|Etymology|Rhymes|Syllab)", RegexOption.IGNORE_CASE)

        /** Línia que remet a una altra entrada: "Plural de X.", "Gerundi del verb X."; el grup 1 és X. */
        private val REMISSIO = Regex("^(?:Forma|Plural|Femení|Femenino|Masculí|Masculino|Primera|Segunda|Segona|Tercera|Participi|Participio|Gerundi|Gerundio|Infinitiu|Imperatiu|Feminine|Plural of|Inflection|Variant)[^.]*?\\b(?:de|del|d'|of)\\s+([\\p{L}·'-]+)\\.?\\s*$", RegexOption.IGNORE_CASE)

        private suspend fun extracte(paraula: String, idioma: String): String? {
            // Keeps only ASCII letters and digits and percent-encodes every other UTF-8 byte, so
            // "à" (bytes C3 A0) becomes "%C3%A0" and a space becomes "%20".
            val encode = paraula.encodeToByteArray().joinToString("") { b ->
                val c = b.toInt() and 0xff
                if (c.toChar().isLetterOrDigit() && c < 128) c.toChar().toString()
                else "%${c.toString(16).padStart(2, '0').uppercase()}"
            }
            val resposta = Plataforma.descarrega(
                "https://$idioma.wiktionary.org/w/api.php?action=query&prop=extracts&explaintext=1&redirects=1&format=json&titles=$encode",
            )
            val pagines = Json.llegeix(resposta.decodeToString()).obj("query").obj("pages")
            return pagines?.values?.firstNotNullOfOrNull { it.text("extract") }
        }

        /** La paraula seleccionada sense la puntuació que l'envolta. */
        fun neta(paraula: String): String {
            // U+2019 becomes ASCII "'" so the trim below keeps it.
            val text = paraula.trim().replace('\u2019', '\'')
            // Strips surrounding punctuation but keeps inner letters, "·", "-" and "'", so
            // "«casa»," becomes "casa".
            return text.trim { !it.isLetter() && it != '·' && it != '-' && it != '\'' }
        }

        suspend fun busca(paraula: String, idioma: String): String? {
            val paraulaNeta = neta(paraula)
            if (paraulaNeta.isEmpty()) return null
            val senseClític = Lemes.senseClitics(paraulaNeta)
            // distinct() avoids repeating a request when the forms coincide.
            for (forma in listOf(paraulaNeta, paraulaNeta.lowercase(), senseClític, senseClític.lowercase()).distinct()) {
                // Errors here are not caught and reach the caller; only the base and lemma lookups
                // fall back.
                val extracte = extracte(forma, idioma) ?: continue
                val definicio = neteja(extracte, idioma) ?: continue
                // A base equal to the form itself is ignored, so the same entry is never appended
                // twice.
                val base = paraulaBase(definicio)?.takeIf { !it.equals(forma, ignoreCase = true) }
                // Si la definició remet a una altra entrada ("Plural de X."), s'hi afegeix la definició de X.
                return if (base == null) definicio else {
                    val sencera = runCatching { extracte(base, idioma)?.let { neteja(it, idioma) } }.getOrNull()
                    if (sencera == null) definicio
                    else "$definicio\n◆ $base\n$sencera"
                }
            }
            // Cap forma no té entrada pròpia: es prova amb els lemes que en proposa Lemes.
            for (base in listOf(senseClític.lowercase(), paraulaNeta.lowercase()).distinct()) {
                for (lema in runCatching { Lemes.bases(base, idioma) }.getOrDefault(emptyList())) {
                    // The lemma equal to the word was already tried above.
                    if (lema.equals(base, ignoreCase = true)) continue
                    val p = runCatching { extracte(lema, idioma)?.let { neteja(it, idioma) } }.getOrNull() ?: continue
                    return "«$base» és una forma de «$lema».\n◆ $lema\n$p"
                }
            }
            return null
        }

        /** La paraula que l'article mateix diu de la qual és forma: "Plural de X.", "Gerundi del verb X.". */
        fun paraulaBase(definicio: String): String? {
            for (ln in definicio.lines()) {
                val m = REMISSIO.find(ln.trim()) ?: continue
                return m.groupValues[1]
            }
            return null
        }

        /** Deixa l'extracte només amb la secció de l'idioma demanat (o tot l'extracte si no la troba)
         *  i en treu les seccions i les línies de soroll. */
        fun neteja(extracte: String, idioma: String): String? {
            val seccio = NOMS[idioma]
            val linies = extracte.lines()
            // An unknown language or a missing section gives -1, and then the whole extract is
            // used.
            val inici = seccio?.let { s -> linies.indexOfFirst { it.trim() == "== $s ==" } } ?: -1
            // Keeps the lines after the language heading up to the next level-2 heading "== X ==";
            // "=== X ===" does not stop it because its third character is "=".
            val dins = if (inici >= 0) linies.drop(inici + 1).takeWhile { !it.trim().matches(Regex("^==\\s[^=].*\\s==$")) } else linies
            val sortida = mutableListOf<String>()
            var salta = false
            for (src in dins) {
                // Bidi control marks are removed before trimming so that headings carrying them
                // still match.
                val ln = src.replace(Regex("[\u200E\u200F\u202A-\u202E]"), "").trim()
                val titol = Regex("^(=+)\\s*(.*?)\\s*=+$").find(ln)
                if (titol != null) {
                    val nivell = titol.groupValues[1].length
                    val nom = titol.groupValues[2]
                    // A heading sets whether the lines under it are skipped until the next
                    // heading: FORA sections are skipped, and so are level-4+ ones unless they
                    // match UTILS, so "==== Sinònims ====" is kept.
                    salta = FORA.containsMatchIn(nom) || (nivell >= 4 && !UTILS.containsMatchIn(nom))
                    if (!salta) sortida += "■ $nom"
                } else if (!salta && ln.isNotEmpty() && !SOROLL.containsMatchIn(ln)) sortida += ln
            }
            // Treu els títols de secció que no van seguits de cap línia de contingut.
            return sortida
                .filterIndexed { i, l -> !l.startsWith("■") || (i < sortida.size - 1 && !sortida[i + 1].startsWith("■")) }
                .joinToString("\n").trim().takeIf { it.length > 3 }
        }
    }
}
