package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Workspaces
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchBibliotecaLoad(scope: CoroutineScope, biblioteca: Biblioteca) {
    scope.launch { carregaBiblioteca(biblioteca) }
}

/**
 * The reload runs on the given scope, so the click handler returns at once and the work is
 * cancelled along with that scope.
 */
private fun launchBibliotecaRefresh(scope: CoroutineScope, biblioteca: Biblioteca) {
    scope.launch { recarregaBiblioteca(biblioteca) }
}

/**
 * Every item receives the same menuState, so choosing any entry closes this menu before its action
 * opens a submenu or changes section.
 */
@Composable
private fun ColumnScope.bibliotecaMenuContent(
    connected: Boolean,
    onSeccio: (Seccio) -> Unit,
    scope: CoroutineScope,
    biblioteca: Biblioteca,
    menuState: MutableState<Boolean>,
    prefsState: MutableState<PrefsBiblio>,
    vistaMenuState: MutableState<Boolean>,
    ordreMenuState: MutableState<Boolean>,
    grupMenuState: MutableState<Boolean>,
    carpetesMenuState: MutableState<Boolean>,
    sincroMenuState: MutableState<Boolean>,
    infoState: MutableState<Boolean>,
) {
    // The free-books, view and sort items appear only when connected; the group item and
    // everything after it always appear, except the refresh below.
    if (connected) {
        Op(menuState, "Llibres gratuïts", Icons.Default.CloudDownload) {
            onSeccio(Seccio.GRATUITS)
        }
        Op(
            menuState,
            "Vista: ${prefsOf(prefsState).vista.nom.lowercase()}",
            prefsOf(prefsState).vista.icona,
        ) {
            setVistaMenu(vistaMenuState, true)
        }
        Op(menuState, "Ordena: ${prefsOf(prefsState).ordre.nom.lowercase()}", Icons.Default.Sort) {
            setOrdreMenu(ordreMenuState, true)
        }
    }
    Op(menuState, prefsOf(prefsState).grup.nom, Icons.Default.Workspaces) {
        setGrupMenu(grupMenuState, true)
    }
    Op(menuState, "Estadístiques", Icons.Default.BarChart) { onSeccio(Seccio.ESTADISTIQUES) }
    Op(menuState, "Diccionari", Icons.Default.Translate) { onSeccio(Seccio.DICCIONARI) }
    Op(menuState, "Llibres duplicats", Icons.Default.ContentCopy) { onSeccio(Seccio.DUPLICATS) }
    Op(menuState, "Carpetes", Icons.Default.Folder) { setCarpetesMenu(carpetesMenuState, true) }
    Op(menuState, "Còpia i sincronització", Icons.Default.Sync) {
        setSincronitzacioMenu(sincroMenuState, true)
    }
    // Re-scanning for books is offered only when connected, matching the connected-only items at
    // the top.
    if (connected) {
        Op(menuState, "Torna a cercar llibres", Icons.Default.Refresh) {
            launchBibliotecaRefresh(scope, biblioteca)
        }
    }
    Op(menuState, "Quant a Lectura", Icons.Default.Info) { setInfoVisible(infoState, true) }
}

// Menu item that closes the menu before running its action.
@Composable
private fun Op(state: MutableState<Boolean>, text: String, vector: ImageVector, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text) },
        onClick = {
            setMenuOpen(state, false)
            onClick()
        },
        leadingIcon = { Icon(imageVector = vector, contentDescription = null) },
    )
}

private fun ordreSelected(
    ordre: Ordre,
    prefsState: MutableState<PrefsBiblio>,
    ordreMenuState: MutableState<Boolean>,
) {
    // copy replaces only the sort order and keeps the other preferences; the sort submenu closes
    // after the new value is stored.
    canvia(prefsState, prefsOf(prefsState).copy(ordre = ordre))
    setOrdreMenu(ordreMenuState, false)
}
