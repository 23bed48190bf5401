package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer

// Header row with its icon buttons and the drop-down menus for the view, order and group filters.
@Composable
private fun RowScope.Capcalera(
    onSeccio: (Seccio) -> Unit,
    nomesCites: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    biblioteca: Biblioteca,
    cercaEstat: MutableState<Boolean>,
    cercaTextEstat: MutableState<String>,
    menuVistaEstat: MutableState<Boolean>,
    filtreEstat: MutableState<Filtre>,
    menuOrdreEstat: MutableState<Boolean>,
    menuPrincipalEstat: MutableState<Boolean>,
    menuGrupEstat: MutableState<Boolean>,
    seleccioA: MutableState<Llibre?>,
    seleccioB: MutableState<Llibre?>,
    seleccioC: MutableState<Llibre?>
) {
    // With no keys, remember keeps the first lambda, so the state holders passed in must stay the
    // same objects across recompositions.
    IconButton(onClick = remember {
        {
            // The flag is read again after the toggle, so the text is cleared only when the search
            // is being closed and no hidden query keeps filtering.
            setCercaVisible(cercaEstat, !cercaVisible(cercaEstat))
            if (!cercaVisible(cercaEstat)) setCercaText(cercaTextEstat, "")
        }
    }) { Icon(XIcones.Cerca, "Cerca", tint = Xoriguer.crema) }

    // Keyed on onSeccio so a new callback from the caller replaces the stored lambda.
    IconButton(onClick = remember(onSeccio) { { onSeccio(Seccio.CITES) } }) {
        val total = biblioteca.anotacions.totes.size
        // The badge is empty at zero quotes; the count is read on each recomposition of this
        // button.
        BadgedBox(
            badge = {
                if (total > 0) Badge(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons) {
                    Text(total.toString())
                }
            }
        ) { Icon(XIcones.Cites, "Cites", tint = Xoriguer.crema) }
    }

    // In quotes-only mode these buttons are left out, but the menus below stay composed either
    // way.
    if (!nomesCites) {
        IconButton(onClick = remember(onSeccio) { { onSeccio(Seccio.GRATUITS) } }) {
            Icon(XIcones.Gratuits, "Gratuïts", tint = Xoriguer.crema)
        }
        IconButton(onClick = remember { { menuVistaEstat.value = true } }) {
            Icon(filtreActual(filtreEstat).vista.icona, "Vista", tint = Xoriguer.crema)
        }
        IconButton(onClick = remember { { menuOrdreEstat.value = true } }) {
            Icon(XIcones.Ordenar, "Ordenar", tint = Xoriguer.crema)
        }
        // Disabled while a scan is running, so a second scan cannot start on top of it.
        IconButton(
            onClick = remember(scope, biblioteca) { { escanejar(scope, biblioteca) } },
            enabled = !biblioteca.escanejant
        ) {
            Icon(XIcones.Refrescar, "Escanejar", tint = Xoriguer.crema)
        }
    }

    // All four menus share this Box, so each opens anchored at the options button rather than at
    // the button that set its flag.
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = remember { { menuPrincipalEstat.value = true } }) {
            Icon(XIcones.Opcions, "Opcions", tint = Xoriguer.crema)
        }
        DropdownMenu(
            expanded = menuPrincipalObert(menuPrincipalEstat),
            onDismissRequest = remember { { menuPrincipalEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            menuPrincipalContingut(
                nomesCites, onSeccio, scope, biblioteca, menuPrincipalEstat,
                filtreEstat, menuVistaEstat, menuOrdreEstat, menuGrupEstat,
                seleccioA, seleccioB, seleccioC
            )
        }
        DropdownMenu(
            expanded = menuOrdreObert(menuOrdreEstat),
            onDismissRequest = remember { { menuOrdreEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            // The entry matching the current filter is drawn in orange; picking one updates the
            // filter and closes the menu.
            Ordre.entries.forEach { ordre ->
                DropdownMenuItem(
                    text = {
                        Text(
                            ordre.nom,
                            color = if (ordre == filtreActual(filtreEstat).ordre) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(ordre) { { seleccionarOrdre(ordre, filtreEstat, menuOrdreEstat) } }
                )
            }
        }
        DropdownMenu(
            expanded = menuVistaObert(menuVistaEstat),
            onDismissRequest = remember { { menuVistaEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            Vista.entries.forEach { vista ->
                DropdownMenuItem(
                    text = {
                        Text(
                            vista.nom,
                            color = if (vista == filtreActual(filtreEstat).vista) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(vista) { { seleccionarVista(vista, filtreEstat, menuVistaEstat) } },
                    leadingIcon = { Icon(vista.icona, contentDescription = null) }
                )
            }
        }
        DropdownMenu(
            expanded = menuGrupObert(menuGrupEstat),
            onDismissRequest = remember { { menuGrupEstat.value = false } },
            containerColor = Xoriguer.ui
        ) {
            Grup.entries.forEach { grup ->
                DropdownMenuItem(
                    text = {
                        Text(
                            grup.nom,
                            color = if (grup == filtreActual(filtreEstat).grup) Xoriguer.taronja else Xoriguer.txt
                        )
                    },
                    onClick = remember(grup) { { seleccionarGrup(grup, filtreEstat, menuGrupEstat) } }
                )
            }
        }
    }
}
