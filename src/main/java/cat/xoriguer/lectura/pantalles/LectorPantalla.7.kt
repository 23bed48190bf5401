package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.FitxerTrobat
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * This sheet never changes the settings itself. Every choice goes out through onCanvi as a copy of
 * the current Ajustos, and the caller must pass the new value back in for the sheet to update. In
 * compact mode it shows only the reading mode and the page options.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanellAjustos(
    ajustos: Ajustos,
    compacte: Boolean,
    fonts: List<FitxerTrobat>,
    onCanvi: (Ajustos) -> Unit,
    onTanca: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onTanca) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScrollSiCal(),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Com es llegeix", color = Xoriguer.mut, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {

                // Only the mode changes here, and the current effect is kept.
                Opcio(
                    "Per pàgines", ajustos.pagines,
                    onClick = {
                        onCanvi(
                            ajustos.copy(pagines = true)
                        )
                    })
                // Switching to continuous scrolling also sets efecte to GLISSA. Going back to
                // pages does not restore the earlier effect, so page mode then starts with GLISSA
                // selected.
                Opcio(
                    "Desplaçament continu", !ajustos.pagines,
                    onClick = {
                        onCanvi(
                            ajustos.copy(
                                pagines = false,
                                efecte = Efecte.GLISSA
                            )
                        )
                    }
                )
            }
            if (ajustos.pagines) {
                Text("Efecte en passar pàgina", color = Xoriguer.mut, fontSize = 12.sp)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // There is one chip per Efecte entry, in declaration order, so a new entry
                    // shows up here without further changes.
                    Efecte.entries.forEach {
                        Opcio(
                            it.nom, ajustos.efecte == it,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(efecte = it)
                                )
                            }
                        )
                    }
                }
                // This row scrolls sideways because up to three toggles can share it.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Opcio(
                        "Fletxes ‹ ›", ajustos.fletxes,
                        onClick = {
                            onCanvi(
                                ajustos.copy(fletxes = !ajustos.fletxes)
                            )
                        }
                    )
                    Opcio(
                        "Botons de volum", ajustos.volum,
                        onClick = {
                            onCanvi(
                                ajustos.copy(volum = !ajustos.volum)
                            )
                        }
                    )
                    // Dues pàgines només fora del mode compacte.
                    if (!compacte) Opcio(
                        "Dues pàgines si cap", ajustos.duesPagines,
                        onClick = {
                            onCanvi(
                                ajustos.copy(
                                    duesPagines = !ajustos.duesPagines
                                )
                            )
                        }
                    )
                }
                // La tipografia de llibre només fora del mode compacte.
                if (!compacte) {
                    Text("Tipografia de llibre", color = Xoriguer.mut, fontSize = 12.sp)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Opcio(
                            "Sagnat", ajustos.sagnat,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(sagnat = !ajustos.sagnat)
                                )
                            }
                        )
                        // El guionet només a Android.
                        if (Plataforma.nom == "Android") Opcio(
                            "Partir paraules (guionet)", ajustos.guionat,
                            onClick = {
                                onCanvi(
                                    ajustos.copy(guionat = !ajustos.guionat)
                                )
                            }
                        )
                    }
                }
            }
            // En mode compacte el panell s'acaba aquí.
            if (compacte) return@Column
            // Everything below is drawn only outside compact mode. The theme, sizes and fonts kept
            // in Ajustos stay as they are; they just can't be edited here.
            Text("Tema", color = Xoriguer.mut, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TemaLectura.entries.forEach { t ->
                    Column(
                        Modifier.clickable { onCanvi(ajustos.copy(tema = t)) },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The selected theme gets a 3 dp orange ring and the others a 1 dp ring.
                        // Each swatch previews the theme's own background and text colours.
                        Box(
                            Modifier
                                .size(44.dp)
                                .background(t.fons, CircleShape)
                                .border(
                                    if (t == ajustos.tema) 3.dp else 1.dp,
                                    if (t == ajustos.tema) Xoriguer.taronja else Xoriguer.ui3,
                                    CircleShape
                                ),
                            contentAlignment = Alignment.Center
                        ) { Text("Aa", color = t.text, fontFamily = FontFamily.Serif) }
                        Text(t.nom, color = Xoriguer.txt, fontSize = 11.sp)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Opcio(
                    "Ajust automàtic a la pantalla", ajustos.auto,
                    onClick = {
                        onCanvi(
                            ajustos.copy(auto = !ajustos.auto)
                        )
                    }
                )
            }
            if (ajustos.auto) Text(
                "La lletra, els marges i l'interlineat s'ajusten sols a aquesta pantalla. " +
                        "Si en tocues un, es passa a ajust manual.", color = Xoriguer.mut, fontSize = 11.sp
            )
            // The slider limits the font size to 12..34, and the label shows it as a whole number.
            Fila("Mida de la lletra", if (ajustos.auto) "auto" else "${ajustos.mida.toInt()}") {
                Slider(
                    ajustos.mida,
                    { onCanvi(ajustos.copy(mida = it)) },
                    valueRange = 12f..34f,
                    colors = colorsSlider()
                )
            }
            // The label truncates to two decimals instead of rounding: 1.456 gives 145, then 1.45.
            // While auto is on, it shows "auto" but the slider still shows the stored value.
            Fila(
                "Interlineat",
                if (ajustos.auto) "auto" else "${(ajustos.interlineat * 100).toInt() / 100.0}"
            ) {
                Slider(
                    ajustos.interlineat,
                    { onCanvi(ajustos.copy(interlineat = it)) },
                    valueRange = 1.1f..2.2f,
                    colors = colorsSlider()
                )
            }
            // The margin label prints the raw Float, so a whole value reads as "16.0".
            Fila("Marges", if (ajustos.auto) "auto" else "${ajustos.marge}") {
                Slider(
                    ajustos.marge,
                    { onCanvi(ajustos.copy(marge = it)) },
                    valueRange = 4f..64f,
                    colors = colorsSlider()
                )
            }
            Text("Tipus de lletra", color = Xoriguer.mut, fontSize = 12.sp)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Opcio(
                    "Serif", ajustos.font == "serif", onClick = {
                        onCanvi(ajustos.copy(font = "serif"))
                    })
                Opcio(
                    "Sans", ajustos.font == "sans", onClick = {
                        onCanvi(ajustos.copy(font = "sans"))
                    })
                Opcio(
                    "Mono", ajustos.font == "mono", onClick = {
                        onCanvi(ajustos.copy(font = "mono"))
                    })
                // Custom fonts are stored by their path (f.cami), and built-in fonts by the
                // keywords "serif", "sans" and "mono", so both kinds share one field. The label
                // drops only the last extension: "Garamond.otf" becomes "Garamond", "a.b.ttf"
                // becomes "a.b", and a name with no dot is shown whole.
                fonts.forEach { f ->
                    val nom = f.nom.substringBeforeLast('.')
                    Opcio(nom, ajustos.font == f.cami, onClick = {
                        onCanvi(ajustos.copy(font = f.cami))
                    })
                }
            }
            // The fonts list is supplied by the caller when the sheet opens, and this sheet does
            // not rescan the folder. That is why the hint asks to reopen the panel.
            Text(
                "Els meus tipus de lletra: posa fitxers .ttf o .otf a «${Plataforma.carpetaFonts()}» " +
                        "i torna a obrir aquest panell.", color = Xoriguer.mut, fontSize = 11.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Opcio("Justificat", ajustos.justificat, onClick = {
                    onCanvi(ajustos.copy(justificat = !ajustos.justificat))
                })
                // Tapping the edges to turn the screen is offered only in continuous mode. In page
                // mode, the arrows and volume buttons above cover page turns.
                if (!ajustos.pagines) Opcio(
                    "Passa pantalla tocant els costats", ajustos.passaPagina,
                    onClick = {
                        onCanvi(
                            ajustos.copy(passaPagina = !ajustos.passaPagina)
                        )
                    }
                )
            }
        }
    }
}
