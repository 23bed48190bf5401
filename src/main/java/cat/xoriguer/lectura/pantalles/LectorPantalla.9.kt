package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Tab chip; when active, the background and text colors swap to orange with the background color.
 */
@Composable
private fun Opcio(text: String, actiu: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .background(if (actiu) Xoriguer.taronja else Xoriguer.ui2, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            color = if (actiu) Xoriguer.fons else Xoriguer.txt)
    }
}

/**
 * Bottom sheet with three tabs (contents, bookmarks, quotes); actual is the block now shown, vesA
 * jumps to a block, and choosing any entry also closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PanellIndex(
    caps: List<Capitol>, meves: List<Anotacio>, actual: Int, vesA: (Int) -> Unit,
    anotacions: Anotacions, tanca: () -> Unit
) {
    // marcadors i cites de l'usuari, ordenats per posició
    val marcadors = meves.filter { it.tipus == TipusAnotacio.MARCADOR }.sortedBy { it.bloc }
    // Within one block, quotes are ordered by inici; Kotlin's compareBy puts a null inici before
    // any non-null one.
    val cites = meves.filter { it.tipus == TipusAnotacio.CITA }
        .sortedWith(compareBy({ it.bloc }, { it.inici }))
    // 0 contingut · 1 marcadors · 2 cites
    var pestanya by remember { mutableStateOf(if (caps.isEmpty()) 1 else 0) }
    // cita que s'està editant
    var editant by remember { mutableStateOf<Anotacio?>(null) }

    // salta al bloc i tanca el panell
    fun ves(bloc: Int) {
        // Jumps before closing, so the reader is already moving to the block when the sheet goes
        // away.
        vesA(bloc)
        tanca()
    }

    // Swiping down or tapping outside closes through the same tanca as the ✕.
    ModalBottomSheet(onDismissRequest = tanca, containerColor = Xoriguer.ui) {
        // The 560 dp cap gives the lazy lists a bounded height, so long lists scroll inside the
        // sheet.
        Column(Modifier.fillMaxWidth().heightIn(max = 560.dp).padding(16.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween) {
                ZTxt((when (pestanya) { 1 -> "marcadors"; 2 -> "cites"; else -> "contingut" }).uppercase(),
                    size = 14.sp, bold = true, spacing = 1.5.sp)
                Text("✕", color = Xoriguer.txts, fontSize = 20.sp,
                    modifier = Modifier.clickable(onClick = tanca))
            }
            Spacer(Modifier.height(10.dp))
            // selector de pestanya
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Opcio("contingut", pestanya == 0, onClick = { pestanya = 0 })
                Opcio("marcadors", pestanya == 1, onClick = { pestanya = 1 })
                Opcio("cites", pestanya == 2, onClick = { pestanya = 2 })
            }
            Spacer(Modifier.height(10.dp))
            // Any value other than 0 or 1 falls through to the quotes tab, matching the title's
            // else branch.
            when (pestanya) {
                0 -> if (caps.isEmpty()) {
                    Text("aquest llibre no porta contingut navegable.", fontSize = 12.sp,
                        color = Xoriguer.txts, modifier = Modifier.padding(vertical = 4.dp))
                } else LazyColumn(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    items(caps) { cap ->
                        val quin = if (cap.capitol >= 0) "${cap.capitol} · ${cap.titol}" else cap.titol
                        // A row is highlighted only when its start block equals actual exactly, so
                        // while reading mid-chapter no row is marked.
                        Text(quin, fontSize = 16.sp, color = Xoriguer.txt,
                            modifier = Modifier.fillMaxWidth().clickable { ves(cap.bloc) }
                                .background(
                                    if (cap.bloc == actual) Xoriguer.taronja.copy(alpha = 0.15f)
                                    else Color.Transparent, RoundedCornerShape(8.dp)
                                ).padding(10.dp))
                    }
                }
                1 -> if (marcadors.isEmpty()) {
                    Text("encara no has posat cap marcador.", fontSize = 12.sp,
                        color = Xoriguer.txts, modifier = Modifier.padding(vertical = 4.dp))
                } else LazyColumn(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    items(marcadors) { a ->
                        Row(Modifier.fillMaxWidth().clickable { ves(a.bloc) }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(16.dp).background(Xoriguer.taronja, CircleShape))
                            Spacer(Modifier.width(12.dp))
                            // Shows inici when present; otherwise bloc is 0-based and gets 1
                            // added, so bloc 0 reads "LÍNIA 1".
                            Text("MARCAT · LÍNIA ${a.inici ?: (a.bloc + 1)}",
                                fontSize = 14.sp, color = Xoriguer.txt)
                        }
                    }
                }
                else -> if (cites.isEmpty()) {
                    Text("encara no has guardat cap cita.", fontSize = 12.sp,
                        color = Xoriguer.txts, modifier = Modifier.padding(vertical = 4.dp))
                } else LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(cites) { m ->
                        val meu = m.autor == anotacions.id
                        // One lambda shared by the button and the pencil, so both open the same
                        // quote in the editor.
                        val obert = { editant = m }
                        Column(Modifier.fillMaxWidth()
                                .background(Xoriguer.ui, RoundedCornerShape(16.dp))
                                .padding(12.dp)) {
                            Text("“${m.text}”", fontSize = 14.sp, fontWeight = FontWeight.Medium,
                                color = Xoriguer.txt)
                            Spacer(Modifier.height(4.dp))
                            Text("LÍNIA ${m.inici ?: (m.bloc + 1)} · ${anotacions.nom(m.autor)} · " +
                                    if (meu) "ESCRITA EN TU · TOCA PER EDITAR/BORRAR" else "TOCA PER OBRIR",
                                fontSize = 10.sp, color = Xoriguer.nacra)
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("ACTUALITZAR ANOTACIÓ",
                                    modifier = Modifier
                                        .background(Xoriguer.taronja, RoundedCornerShape(12.dp))
                                        .clickable(onClick = obert)
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Xoriguer.fons)
                                // Takes the free width so the pencil sits at the right edge.
                                Spacer(Modifier.weight(1f))
                                Text("✎", color = Xoriguer.txts, fontSize = 16.sp,
                                    modifier = Modifier.clickable(onClick = obert).padding(8.dp))
                            }
                        }
                    }
                }
            }
        }
    }
    // editor de la cita seleccionada (actualitzar anotació o borrar-la)
    editant?.let { cita ->
        DialegEditaCita(cita,
            onGuardar = { anotacions.actualitza(it); editant = null },
            onEsborrar = { anotacions.esborra(cita); editant = null },
            onCancel = { editant = null })
    }
}
