package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.dades.ControlTecles
import cat.xoriguer.lectura.dades.LectorVeu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lectura i escriptura dels estats de la pantalla.
private fun readAjustos(state: androidx.compose.runtime.MutableState<Ajustos>) = state.value
private fun readBoolA(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeBoolA(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolB(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeBoolB(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolC(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeBoolC(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolD(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeBoolD(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readParell(state: androidx.compose.runtime.MutableState<Pair<Int, Int>>) = state.value
private fun readString(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun readBoolE(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun writeBoolE(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString2(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun readTroballa(state: androidx.compose.runtime.MutableState<Troballa?>) = state.value
private fun readParell2(state: androidx.compose.runtime.MutableState<Pair<Int, Int>>) = state.value
private fun readNavPagines(state: androidx.compose.runtime.MutableState<NavPagines?>) = state.value
private fun readLong(state: androidx.compose.runtime.MutableLongState): Long = state.longValue

private fun readInt(state: androidx.compose.runtime.MutableState<Int?>) = state.value

private fun endavant(scope: CoroutineScope, navegacio: Navegacio?) {
    // The turn runs in a coroutine, so this returns before the page changes. With null navigation
    // the coroutine does nothing.
    scope.launch {
        navegacio?.seguent()
    }
}

private fun enrere(scope: CoroutineScope, navegacio: Navegacio?) {
    scope.launch {
        navegacio?.anterior()
    }
}

internal fun toca(
    botonera: Boolean,
    tempsDarreraPagina: MutableLongState,
    ajustos: MutableState<Ajustos>,
    obertaMenu: MutableState<Boolean>,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    normalitzada: Float,
) {
    // The time is stored on every tap, including taps that only toggle the menu.
    actualitzaMs(tempsDarreraPagina, araMs())
    // Tap zones apply only for the second column or when passaPagina is on. Otherwise every tap
    // toggles the menu.
    if (botonera || readAjustos(ajustos).passaPagina) {
        // El centre de la pantalla obre o tanca el menú; els costats passen pàgina.
        if (readBoolA(obertaMenu) || normalitzada in 0.3f..0.7f) {
            writeBoolA(obertaMenu, !readBoolA(obertaMenu))
        } else if (normalitzada > 0.5f) {
            endavant(scope, navegacio)
        } else {
            enrere(scope, navegacio)
        }
    } else {
        writeBoolA(obertaMenu, !readBoolA(obertaMenu))
    }
}

private fun escoltaVolum(
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    veu: LectorVeu?,
    scope: CoroutineScope,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    // Null when the volume setting is off or there is no navigation. The handler returns true as
    // soon as the turn is launched, before the page has changed.
    ControlTecles.volum =
        if (readAjustos(ajustos).volum && navegacio != null) { cap_enrere: Boolean ->
            // Mentre la veu llegeix, les tecles de volum no passen pàgina.
            if (veu != null && veu.actiu) {
                // The key press is reported unhandled and no page turns.
                false
            } else {
                if (cap_enrere) enrere(scope, navegacio) else endavant(scope, navegacio)
                true
            }
        } else {
            null
        }
    return effect.onDispose { }
}

@Composable
internal fun BoxScope.MarcPaginesText(
    estat: Estat.Text,
    dig: Map<String, String>,
    veu: LectorVeu?,
    esSegonaColumna: Boolean,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    paginaDiferida: MutableState<Pair<Int, Int>>,
    textosNavegables: MutableState<NavPagines?>,
    novaPosicio: MutableState<Pair<Int, Int>>,
    tempsDarreraPagina: MutableLongState,
    obertaMenu: MutableState<Boolean>,
) {
    val c: Contingut = estat.c
    // Remembered without keys, so the same lambda instance is passed on every recomposition.
    val onNavegableNotificat = remember {
        { pagines: NavPagines -> actualitzaNavPagines(textosNavegables, pagines) }
    }
    val onPosicioNotificada = remember {
        { posicio: Int, diferir: Int -> actualitzaParell(novaPosicio, posicio to diferir) }
    }
    // Only these three are keys. The settings and menu states are read when the tap happens, so
    // changes to them need no new lambda.
    val onToca = remember(esSegonaColumna, scope, navegacio) {
        { normalitzada: Float ->
            toca(esSegonaColumna, tempsDarreraPagina, ajustos, obertaMenu, scope, navegacio, normalitzada)
        }
    }
    TextPaginat(
        c,
        readAjustos(ajustos),
        estat.idioma,
        dig,
        // Línia que llegeix la veu, només mentre és activa.
        veu?.takeIf { it.actiu }?.index,
        readParell2(paginaDiferida),
        onNavegableNotificat,
        onPosicioNotificada,
        onToca,
    )
}

@Composable
internal fun BoxScope.MarcPaginesDocument(
    estat: Estat.Pdf,
    esSegonaColumna: Boolean,
    scope: CoroutineScope,
    navegacio: Navegacio?,
    ajustos: MutableState<Ajustos>,
    paginaDiferida: MutableState<Pair<Int, Int>>,
    pdfNavegable: MutableState<NavPagines?>,
    tempsDarreraPagina: MutableLongState,
    obertaMenu: MutableState<Boolean>,
) {
    val doc: DocumentPdf = estat.doc
    val onNavegableNotificat = remember {
        { pagines: NavPagines -> actualitzaNavPagines(pdfNavegable, pagines) }
    }
    val onToca = remember(esSegonaColumna, scope, navegacio) {
        { normalitzada: Float ->
            toca(esSegonaColumna, tempsDarreraPagina, ajustos, obertaMenu, scope, navegacio, normalitzada)
        }
    }
    // Only the first part of the pair reaches the document view, while the text view takes the
    // whole pair.
    DocumentPaginat(
        doc,
        readAjustos(ajustos),
        readParell2(paginaDiferida).first,
        onNavegableNotificat,
        onToca,
    )
}
