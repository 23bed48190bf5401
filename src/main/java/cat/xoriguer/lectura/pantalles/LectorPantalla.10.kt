package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.tema.Xoriguer
import kotlin.time.Clock

/**
 * Index panel with three tabs. The caller owns the selected tab through `pestanya` and
 * `àPestanya`.
 */
@Composable
private fun ColumnScope.PanellIndex(
    capitols: List<Capitol>, actual: Int,
    àlCapítol: (Int) -> Unit, àTancar: () -> Unit,
    marcadors: List<Anotacio>, anotacions: Anotacions,
    cites: List<Anotacio>, pestanya: Int,
    àPestanya: (Int) -> Unit, àNota: (Anotacio?) -> Unit,
) {
    PrimaryTabRow(
        pestanya, containerColor = Xoriguer.ui, contentColor = Xoriguer.taronja,
    ) {
        // Tab order must match the `when` branches below: 0 index, 1 markers, 2 quotes. Counts in
        // the labels come from the lists passed in.
        listOf("Índex", "Marcadors (${marcadors.size})", "Cites (${cites.size})")
            .forEachIndexed { idx, t -> Tab(pestanya == idx, { àPestanya(idx) }, text = { Text(t, color = if (pestanya == idx) Xoriguer.taronja else Xoriguer.txt) }) }
    }
    LazyColumn(
        Modifier.fillMaxWidth().heightIn(max = 560.dp),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(if (pestanya == 0) 0.dp else 8.dp),
    ) {
        // Any tab value other than 0 or 1, including out-of-range ones, shows the quotes list.
        when (pestanya) {
            0 -> {
                if (capitols.isEmpty()) {
                    item { Buidet("Aquest document no conté marcadors d'índex.") }
                } else {
                    itemsIndexed(capitols) { idx, _ ->
                        val cursiva = idx > 0 && capitols[idx].nivell > 1 && capitols[idx - 1].nivell == 1
                        // The chapter is chosen before the panel closes, and every tap both
                        // navigates and closes.
                        CapitolItem(idx, idx == actual, cursiva, capitols[idx]) { àlCapítol(idx); àTancar() }
                    }
                }
            }
            1 -> {
                // A marker whose chapter `capDeText` cannot resolve (null) sends the reader to
                // chapter 0.
                if (marcadors.isEmpty()) item { Buidet("Encara no hi ha marcadors.") }
                else itemsIndexed(marcadors) { _, a ->
                    MarcadorItem(a.midNota, anotacions.textHTML(a)) { àlCapítol(anotacions.capDeText(a) ?: 0); àTancar() }
                }
            }
            else -> {
                // A quote gets the author flag only when its note starts with "autor del
                // document"; a null note counts as not from the author.
                if (cites.isEmpty()) item { Buidet("Encara no hi ha cites.") }
                else itemsIndexed(cites) { _, a ->
                    CitaItem(a.text, a.nota?.startsWith("autor del document") == true) { àlCapítol(a.capitol); àNota(a); àTancar() }
                }
            }
        }
    }
}

@Composable
private fun Buidet(missatge: String) =
    Text(
        missatge, color = Xoriguer.mut, textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
    )

/**
 * Current wall-clock time in milliseconds since the Unix epoch.
 */
private fun araMs(): Long {
    val now = Clock.System.now()
    val instant = now
    return instant.toEpochMilliseconds()
}

private fun setAjustos(
    mutableState: MutableState<Ajustos>,
    value: Ajustos
) {
    mutableState.value = value
}


private fun setIntPair(
    mutableState: MutableState<Pair<Int?, Int?>>,
    value: Pair<Int?, Int?>
) {
    mutableState.value = value
}


private fun setQuery(
    mutableState: MutableState<String>,
    str: String
) {
    mutableState.value = str
}

private fun setFilter(
    mutableState: MutableState<String>,
    value: String
) {
    mutableState.value = value
}

private fun setTroballa(
    mutableState: MutableState<Troballa?>,
    troballa: Troballa?
) {
    mutableState.value = troballa
}


private fun setPairValue(
    mutableState: MutableState<Pair<Int?, Int?>?>,
    value: Pair<Int?, Int?>
) {
    mutableState.value = value
}
private fun readEstat(
    state: State<Estat>
): Estat {
    return state.value
}

private fun setNavPagines(
    mutableState: MutableState<NavPagines?>,
    value: NavPagines
) {
    mutableState.value = value
}

private fun setLongValue(
    mutableLongState: MutableLongState,
    j: Long
) {
    mutableLongState.longValue = j
}

private fun setIntegerValue(
    mutableState: MutableState<Int?>,
    value: Int?
) {
    mutableState.value = value
}

private fun setTextLayout(
    mutableState: MutableState<TextLayoutResult?>,
    value: TextLayoutResult?
) {
    mutableState.value = value
}

private fun readPdfBitmap(
    state: State<ImageBitmap?>
): ImageBitmap? {
    return state.value
}

private fun readMiniatureBitmap(
    state: State<ImageBitmap?>
): ImageBitmap? {
    return state.value
}

private fun setPosicio(
    mutableState: MutableState<Float?>,
    value: Float?
) {
    mutableState.value = value
}

private fun setSelectedAnotacio(
    mutableState: MutableState<Anotacio?>,
    anotacio: Anotacio?
) {
    mutableState.value = anotacio
}
