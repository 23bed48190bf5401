package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Choosing a view also closes its menu.
 */
private fun seleccionaVista(vista: Vista, st: MutableState<PrefsBiblio>, obert: MutableState<Boolean>) {
    canvia(st, prefs(st).copy(vista = vista)); setObertVista(obert, false)
}

private fun seleccionaGrup(grup: Grup, st: MutableState<PrefsBiblio>, obert: MutableState<Boolean>) {
    canvia(st, prefs(st).copy(grup = grup)); setObertGrup(obert, false)
}

// Selecting the active format again clears the filter
private fun togglaFormat(f: Format, st: MutableState<Format?>) {
    setFormat(st, if (formatSeleccionat(st) == f) null else f)
}

/**
 * Choosing the current text again clears it.
 */
private fun togglaText(s: String, st: MutableState<String?>) {
    val actual = textCerca(st)
    setText(st, if (actual == s) null else s)
}

private fun refresca(scope: CoroutineScope, obertFiltre: MutableState<Boolean>, bib: Biblioteca) {
    setObertFiltre(obertFiltre, false)
    // The menu closes at once; the reload runs in the background.
    scope.launch { cat.xoriguer.lectura.recarregaBiblioteca(bib) }
}

private fun seleccionaLlibre(onClick: (Llibre) -> Unit, seleccionat: MutableState<Llibre?>, llibre: Llibre) {
    // The selection is cleared before `onClick` runs.
    setLlibreSeleccionat(seleccionat, null)
    onClick(llibre)
}

private fun LazyGridScope.gridContent(
    mostraCapcalera: Boolean, llibres: List<Llibre>, grups: List<Pair<String?, List<Llibre>>>,
    biblioteca: Biblioteca, onClick: (Llibre) -> Unit, onLongClick: (Llibre) -> Unit,
    proteinit: Boolean,
    progMap: Map<String, Prog>
) {
    if (mostraCapcalera) {
        // Header rows span the full grid width.
        item(span = { GridItemSpan(maxLineSpan) }) { Continua(llibres, biblioteca, onClick, onLongClick) }
        item(span = { GridItemSpan(maxLineSpan) }) { singletonGrid() }
    }
    // Only labelled groups get a header, which shows the label and count, e.g. a label with 3
    // books reads "label · 3".
    grups.forEach { (etiqueta, ll) ->
        if (etiqueta != null) item(span = { GridItemSpan(maxLineSpan) }, key = "g$etiqueta") { Seccio("$etiqueta · ${ll.size}") }
        // Keys join the group label and the book path, so a book listed in two groups still gets
        // distinct keys, which lazy grids require. With a null label the key is the path alone.
        items(items = ll, key = { "${etiqueta ?: ""}${it.cami}" }, contentType = { null }, itemContent = gridItemContent(ll, proteinit, onClick, progMap, onLongClick))
    }
}

private fun LazyListScope.listContent(
    mostraCapcalera: Boolean, llibres: List<Llibre>, grups: List<Pair<String?, List<Llibre>>>,
    biblioteca: Biblioteca, onClick: (Llibre) -> Unit, onLongClick: (Llibre) -> Unit,
    progMap: Map<String, Prog>,
    seleccionat: MutableState<Llibre?>
) {
    if (mostraCapcalera) {
        item { Continua(llibres, biblioteca, onClick, onLongClick) }
        item { singletonList() }
    }
    grups.forEach { (etiqueta, ll) ->
        if (etiqueta != null) item(key = "g$etiqueta") { Seccio("$etiqueta · ${ll.size}") }
        // Keys join the group label and the book path, so a book listed in two groups still gets
        // distinct keys, which lazy lists require.
        items(items = ll, key = { "${etiqueta ?: ""}${it.cami}" }, contentType = { null }, itemContent = listItemContent(ll, progMap, onClick, onLongClick, seleccionat))
    }
}

@Composable
private fun Xip(text: String, actiu: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = actiu, onClick = onClick,
        label = { Text(text, fontSize = 13.sp) },
        shape = RoundedCornerShape(16.dp),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Xoriguer.ui, labelColor = Xoriguer.txt,
            selectedContainerColor = Xoriguer.taronja, selectedLabelColor = Xoriguer.fons
        )
    )
}
