package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density

import cat.xoriguer.lectura.dades.Contingut

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Les pàgines es calculen fora del fil de la IU; mentrestant el
// valor és null.
internal suspend fun ProduceStateScope<List<Pagina>?>.pagines(
    contingut: Contingut,
    measurer: TextMeasurer,
    mesura: EstilsPagina,
    ampPx: Int,
    altPx: Int,
    densitat: Density
) {
    // Reset first so callers see the loading state, not stale pages from earlier content or sizes.
    value = null
    value = withContext(Dispatchers.Default) { pagina(contingut, measurer, mesura, ampPx, altPx, densitat) }
}
