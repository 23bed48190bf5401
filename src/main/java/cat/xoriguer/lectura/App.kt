package cat.xoriguer.lectura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.pantalles.BibliotecaPantalla
import cat.xoriguer.lectura.pantalles.CitesPantalla
import cat.xoriguer.lectura.pantalles.DiccionariPantalla
import cat.xoriguer.lectura.pantalles.DuplicatsPantalla
import cat.xoriguer.lectura.pantalles.EstadistiquesPantalla
import cat.xoriguer.lectura.pantalles.GratuitsPantalla
import cat.xoriguer.lectura.pantalles.LectorPantalla
import cat.xoriguer.lectura.tema.TemaXoriguer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Strips everything up to the last '/' or '\', so both separator styles work; e.g.
 * "dir/sub\x.epub" gives "x.epub". A path with no separator is returned whole.
 */
fun nomDeCami(cami: String): String =
    cami.substringAfterLast('/').substringAfterLast('\\')

/** Torna a cercar els llibres de les carpetes. */
suspend fun recarregaBiblioteca(bib: Biblioteca) = bib.escaneja()

@Composable
fun App(
    fitxerInicial: String? = null,
    seccioInicial: Seccio = Seccio.BIBLIOTECA,
) = TemaXoriguer {
    val biblioteca = remember { Biblioteca() }
    val obert = remember { mutableStateOf<Llibre?>(null) }
    // Bloc amb què obrir el llibre (salt des d'una cita); null = on es llegia.
    val bloc = remember { mutableStateOf<Int?>(null) }
    // Secció activa quan no hi ha cap llibre obert.
    val seccio = remember { mutableStateOf(seccioInicial) }
    // Comptador de tornades; cada canvi torna a escanejar la biblioteca.
    val tornades = remember { mutableStateOf(0) }

    // Mentre l'app és en pantalla, cada tornada incrementa el comptador.
    DisposableEffect(Unit) {
        EnTornar.accio = { tornades.value++ }
        // Clearing the action on dispose stops a return to the app from touching state that is no
        // longer composed.
        onDispose { EnTornar.accio = null }
    }
    LaunchedEffect(tornades.value) {
        // With no file permission nothing is scanned or synced. The effect runs again on the next
        // return, so permission granted meanwhile takes effect then.
        if (!Plataforma.tePermisFitxers()) return@LaunchedEffect
        biblioteca.escaneja()
        // Si hi ha una carpeta de sincronització, se sincronitza la
        // biblioteca; els errors s'ignoren.
        if (Sincronitzacio.carpeta != null) {
            // Runs on Dispatchers.Default so the sync stays off the thread that drives
            // composition.
            withContext(Dispatchers.Default) { runCatching { Sincronitzacio.sincronitza(biblioteca) } }
        }
    }

    // Arrencada: obre el fitxer passat per argument si té un format
    // conegut i existeix.
    LaunchedEffect(fitxerInicial) {
        if (fitxerInicial == null) return@LaunchedEffect
        val nom = nomDeCami(fitxerInicial)
        val format = Format.perNom(nom) ?: return@LaunchedEffect
        if (!Plataforma.existeix(fitxerInicial)) return@LaunchedEffect
        // The scan may not have finished yet, so the book can be missing from the list. In that
        // case an entry is built with size and date 0.
        val enLlista = biblioteca.llibres.find { it.cami == fitxerInicial }
        obert.value = enLlista ?: Llibre(
            cami = fitxerInicial,
            nomFitxer = nom,
            format = format,
            mida = 0,
            modificat = 0,
            titol = Biblioteca.titolDeNom(nom),
            autor = null,
        )
    }

    // Nombre de llibres tancats; en tancar-ne un se sincronitza amb la
    // carpeta, si n'hi ha.
    val tancats = remember { mutableStateOf(0) }
    LaunchedEffect(tancats.value) {
        // The counter starts at 0, so the first launch of this effect does not sync; only an
        // actual close does.
        if (tancats.value > 0 && Sincronitzacio.carpeta != null) {
            withContext(Dispatchers.Default) { runCatching { Sincronitzacio.sincronitza(biblioteca) } }
        }
    }

    // Obre un llibre, opcionalment en un bloc concret (null: on es llegia).
    // El bloc es posa abans que l'obert: així el primer compositor del
    // lector ja el veu.
    fun obreLlibre(llibre: Llibre, salt: Int? = null) {
        bloc.value = salt
        obert.value = llibre
    }

    val o = obert.value
    if (o != null) {
        // Enrere amb un llibre obert el tanca, igual que la fletxa del lector.
        GestorEnrere(true) {
            // Must match the lector's close callback below: clear the book and count the close, so
            // both paths trigger the sync.
            obert.value = null
            tancats.value++
        }
        // key(cami, bloc): canviar de llibre o de bloc reconstrueix el lector.
        key(o.cami, bloc.value) {
            LectorPantalla(o, biblioteca, bloc.value) {
                obert.value = null
                tancats.value++
            }
        }
    } else {
        // Sense llibre obert es mostra la secció activa.
        // Enrere cap a la biblioteca des de qualsevol secció.
        if (seccio.value != Seccio.BIBLIOTECA) GestorEnrere(true) { seccio.value = Seccio.BIBLIOTECA }
        when (seccio.value) {
            Seccio.BIBLIOTECA -> BibliotecaPantalla(
                biblioteca,
                { seccio.value = it },
                { obreLlibre(it) },
            )
            // Una cita obre el seu llibre al bloc de la cita; si el llibre
            // no és a la biblioteca, se'n crea l'entrada.
            Seccio.CITES -> CitesPantalla(
                biblioteca,
                { a ->
                    val nom = nomDeCami(a.cami)
                    val format = Format.perNom(nom)
                    // A quote whose file name has no known format is ignored and opens nothing.
                    if (format != null) {
                        obreLlibre(
                            biblioteca.llibres.find { it.cami == a.cami }
                                ?: Llibre(a.cami, nom, format, 0, 0, a.titolLlibre, a.autor),
                            a.bloc,
                        )
                    }
                },
                { seccio.value = Seccio.BIBLIOTECA },
            )
            Seccio.GRATUITS -> GratuitsPantalla(
                biblioteca,
                { obreLlibre(it) },
                { seccio.value = Seccio.BIBLIOTECA },
            )
            Seccio.DICCIONARI -> DiccionariPantalla(
                biblioteca.diccionari,
                { seccio.value = Seccio.BIBLIOTECA },
            )
            Seccio.DUPLICATS -> DuplicatsPantalla(
                biblioteca,
                { obreLlibre(it) },
                { seccio.value = Seccio.BIBLIOTECA },
            )
            Seccio.ESTADISTIQUES -> EstadistiquesPantalla(
                biblioteca,
                { obreLlibre(it) },
                { seccio.value = Seccio.BIBLIOTECA },
            )
        }
    }
}
