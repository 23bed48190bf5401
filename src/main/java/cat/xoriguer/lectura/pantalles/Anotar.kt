/*
 * Builds the Compose screens for highlighting passages of a text and attaching notes to them. The
 * top-level helpers underline annotations that have a note, paint coloured bands behind annotation
 * ranges using a finished text layout, and find the word at a tapped position. PanellCita joins
 * the paragraphs from primer to ultim into one read-only field and lets the user select inside it,
 * widen it by whole paragraphs and pick a colour. On save, aParagraf and indicis convert the
 * offsets in the joined text back into paragraph and offset pairs before calling desa. TargetaCita
 * shows a saved annotation as a card, and DialegEditaCita edits its note and colour.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.opcioMenuText
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer
import kotlin.math.ceil
import kotlin.math.floor

// =====================================================================
//  EINES COMPARTIDES D'ANOTAR I RESSALTAR
// =====================================================================

fun ambCites(text: String, cites: List<Anotacio>): AnnotatedString =
    if (cites.any { it.teNota }) buildAnnotatedString {
        // The whole text goes in unchanged and underlines are layered on top, so each annotation's
        // offsets index straight into text. Only annotations with a note are underlined, and when
        // none has one no spans are built at all.
        append(text)
        for (c in cites.filter { it.teNota }) {
            // The start is clamped to [0, length] and the end to [start, length], so out-of-range
            // or reversed ranges become empty and fail the i < f test. For example, inici 5 and fi
            // 3 on a length of 10 give i = 5 and f = 5, and nothing is styled.
            val i = c.inici.coerceIn(0, text.length)
            val f = c.fi.coerceIn(i, text.length)
            if (i < f) addStyle(SpanStyle(textDecoration = TextDecoration.Underline), i, f)
        }
    } else AnnotatedString(text)

/**
 * Draws one filled rectangle for each visual line that an annotation covers, using the layout's
 * own line metrics. Nothing is drawn until a layout exists or when there are no annotations.
 */
fun DrawScope.pintaCites(layout: TextLayoutResult?, cites: List<Anotacio>, tema: TemaLectura) {
    layout ?: return
    if (cites.isEmpty()) return
    // NIT and GRIS count as dark themes, which get a weaker blend toward the highlight colour.
    val fosc = tema == TemaLectura.NIT || tema == TemaLectura.GRIS
    val longitud = layout.layoutInput.text.length
    cites.forEach { c ->
        val inici = c.inici.coerceIn(0, longitud)
        val fi = c.fi.coerceIn(inici, longitud)
        if (inici >= fi) return@forEach
        // The band colour lies 38% of the way from the theme background to the annotation colour
        // on dark themes and 55% otherwise, so it is a tint rather than the full colour.
        val color = lerp(tema.fons, c.color.color, if (fosc) 0.38f else 0.55f)
        // The loop spans from the line holding the first character to the line holding the last
        // one; fi is exclusive, hence fi - 1.
        for (linia in layout.getLineForOffset(inici)..layout.getLineForOffset(fi - 1)) {
            // The range is clipped to this line. getLineEnd with visibleEnd true leaves out
            // trailing whitespace, so a part that is only such whitespace gives a >= b and is
            // skipped.
            val a = maxOf(inici, layout.getLineStart(linia))
            val b = minOf(fi, layout.getLineEnd(linia, true))
            if (a >= b) continue
            val x0 = floor(layout.getBoundingBox(a).left)
            val x1 = if (b == layout.getLineEnd(linia, true) && fi > b)
                size.width else ceil(layout.getBoundingBox(b - 1).right)
            // floor and ceil snap the band to whole pixels, and the extra 1 on the bottom overlaps
            // the next line's top so that stacked lines show no gap.
            val y0 = floor(layout.getLineTop(linia))
            val y1 = ceil(layout.getLineBottom(linia)) + 1
            drawRect(color, Offset(x0, y0), Size(x1 - x0, y1 - y0))
        }
    }
}

/**
 * Returns the range of the word at posicio, end exclusive. Letters, digits, the middle dot and the
 * hyphen count as word characters, so "col·lecció" stays one word. Returns null for no position,
 * empty text or a non-word character.
 */
fun paraulaA(text: String, posicio: Int?): TextRange? {
    if (posicio == null || text.isEmpty()) return null
    // A position past the end is clamped to the last character.
    var i = posicio.coerceIn(0, text.length - 1)
    fun lletra(c: Char) = c.isLetterOrDigit() || c == '·' || c == '-'
    // A tap just after a word, on the following space or punctuation, steps back one character to
    // pick that word. Example: in "bon dia", position 3 (the space) moves to 2 and yields 0..3.
    if (!lletra(text[i]) && i > 0 && lletra(text[i - 1])) i--
    if (!lletra(text[i])) return null
    // The range grows left and right from i over word characters; b stops one past the last
    // letter.
    var a = i; var b = i
    while (a > 0 && lletra(text[a - 1])) a--
    while (b < text.length && lletra(text[b])) b++
    return TextRange(a, b)
}

/**
 * Shows one circle for each ColorCita entry in declaration order. The one equal to actual gets a
 * 3dp crema ring and the others a zero-width border, and null marks none. Taps only report the
 * colour, so the caller holds the state.
 */
@Composable
fun Colors(actual: ColorCita?, mida: Int = 34, tria: (ColorCita) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ColorCita.entries.forEach { c ->
            Box(Modifier.size(mida.dp).background(c.color, CircleShape)
                .border(if (c == actual) 3.dp else 0.dp,
                    if (c == actual) Xoriguer.crema else c.color, CircleShape)
                .clickable { tria(c) })
        }
    }
}

// =====================================================================
//  PANELL DE CITA: seleccionar, triar color, afegir nota
// =====================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanellCita(
    paragrafs: List<String>,
    blocInicial: Int,
    existents: List<Anotacio>,
    desa: (Int?, Int?, Int?, Int?, String, ColorCita, String) -> Unit,
    actualitza: (Anotacio) -> Unit,
    esborra: (Anotacio) -> Unit,
    buscaParaula: ((String) -> Unit)? = null,
    llegeixDesDaqui: (() -> Unit)? = null,
    puntInicial: Int? = null,
    tanca: () -> Unit,
) {
    // The same separator is passed to aParagraf, and through it to indicis, so that joined-text
    // offsets map back to paragraphs. Both uses must stay identical.
    val separador = "\n\n"
    val portaPortapapers = LocalClipboardManager.current
    // These are the inclusive paragraph indices currently joined in text. They start at
    // blocInicial and only move outward, and blocInicial must be a valid index.
    var primer by remember { mutableIntStateOf(blocInicial) }
    var ultim by remember { mutableIntStateOf(blocInicial) }
    // The initial selection is the word at puntInicial, or the whole paragraph when there is no
    // word there.
    var text by remember {
        mutableStateOf(TextFieldValue(paragrafs[blocInicial],
            paraulaA(paragrafs[blocInicial], puntInicial)
                ?: TextRange(0, paragrafs[blocInicial].length)))
    }
    var color by remember { mutableStateOf(ColorCita.GROC) }
    var nota by remember { mutableStateOf("") }
    // The note field is hidden until asked for and then stays open.
    var escribintNota by remember { mutableStateOf(false) }
    // Holds the existing quote whose edit dialog is open; null means no dialog is shown.
    var editant by remember { mutableStateOf<Anotacio?>(null) }

    // The previous paragraph goes in front of the text, so the selection moves right by that
    // paragraph's length plus the separator and keeps the same characters. The offset is read
    // before primer is decremented. Example: a 40-character paragraph turns selection 3..8 into
    // 45..50.
    fun afegeixAnterior() {
        if (primer <= 0) return
        val offset = paragrafs[primer - 1].length + separador.length
        primer--
        text = TextFieldValue(paragrafs[primer] + separador + text.text,
            TextRange(text.selection.start + offset, text.selection.end + offset))
    }
    // Text is only appended after the selection, so the selection needs no shift.
    fun afegeixSeguent() {
        if (ultim >= paragrafs.lastIndex) return
        ultim++
        text = text.copy(text = text.text + separador + paragrafs[ultim])
    }

    // Recomputed from the current value on each call; a collapsed selection stands for the whole
    // joined text.
    val seleccio = {
        val (ini, fi) = rang(text.text, text)
        text.text.substring(ini, fi).trim()
    }

    ModalBottomSheet(
        onDismissRequest = tanca, containerColor = Xoriguer.ui,
    ) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp)
            .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            Text("Selecciona el tros que vols guardar", color = Xoriguer.mut, fontSize = 12.sp)

            // ---- Ampliar la selecció a l'abans i al després ----
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each widening button appears only while there is a paragraph left on that side.
                if (primer > 0) TextButton({ afegeixAnterior() }) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
                    Spacer(Modifier.width(4.dp)); Text("Un paràgraf abans")
                }
                if (ultim < paragrafs.lastIndex) TextButton({ afegeixSeguent() }) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
                    Spacer(Modifier.width(4.dp)); Text("Un paràgraf després")
                }
            }

            // ---- El text, només seleccionable ----
            BasicTextField(
                value = text,
                onValueChange = { v ->
                    // només se'n pren la selecció; el text no canvia
                    text = v.copy(text = text.text)
                },
                readOnly = true,
                textStyle = TextStyle(color = Xoriguer.txt, fontSize = 17.sp,
                    fontFamily = FontFamily.Serif, lineHeight = 25.sp),
                cursorBrush = SolidColor(Xoriguer.taronja),
                modifier = Modifier.fillMaxWidth().heightIn(max = 260.dp)
                    .background(Xoriguer.fons, RoundedCornerShape(8.dp)).padding(12.dp)
                    .then(
                        if (buscaParaula != null) Modifier.opcioMenuText("Diccionari") {
                            // An empty trimmed selection does nothing and leaves the sheet open.
                            seleccio().takeIf(String::isNotEmpty)
                                ?.let { buscaParaula(it); tanca() }
                        } else Modifier
                    ),
            )

            // The shortcut appears only for a real selection of at most three whitespace-separated
            // pieces. "de la casa" qualifies, but "una casa molt gran" does not. sel is trimmed,
            // so no empty leading piece is counted.
            if (buscaParaula != null && !text.selection.collapsed) {
                val sel = seleccio()
                if (sel.isNotEmpty() && sel.split("""\s+""".toRegex()).size <= 3) {
                    FilledTonalButton({ buscaParaula(sel); tanca() }, Modifier.fillMaxWidth()) {
                        Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Diccionari: «$sel»", maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
            }

            // ---- Colors ----
            Colors(color) { color = it }

            // ---- Nota ----
            if (escribintNota) {
                OutlinedTextField(nota, { nota = it }, label = { Text("Nota (opcional)") },
                    modifier = Modifier.fillMaxWidth(), minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(cursorColor = Xoriguer.taronja,
                        focusedBorderColor = Xoriguer.taronja, focusedLabelColor = Xoriguer.taronja))
            }

            // ---- Ressalta, nota, copia i llegeix des d'aquí ----
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Start and exclusive end are mapped separately. The end uses esFi so that an end
                // landing exactly on a paragraph's start counts as the end of the previous
                // paragraph. The note is trimmed, so a blank note is passed as an empty string.
                Button({
                    val (ii, fi) = rang(text.text, text)
                    val (ci, pi) = aParagraf(paragrafs, primer, ultim, separador, ii, false)
                    val (cf, pf) = aParagraf(paragrafs, primer, ultim, separador, fi, true)
                    desa(ci, pi, cf, pf, text.text.substring(ii, fi).trim(), color, nota.trim())
                    tanca()
                }, colors = ButtonDefaults.buttonColors(Xoriguer.taronja, Xoriguer.fons)) {
                    Icon(Icons.Default.FormatQuote, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    // The label reads "Desa la nota" only while the note field is open and holds
                    // non-blank text.
                    Text(if (escribintNota && nota.isNotBlank()) "Desa la nota" else "Ressalta",
                        fontWeight = FontWeight.Bold)
                }
                if (!escribintNota) {
                    OutlinedButton({ escribintNota = true }) {
                        Icon(Icons.Default.EditNote, contentDescription = null)
                        Spacer(Modifier.width(6.dp))
                        Text("Afegeix una nota")
                    }
                }
                // Copies the untrimmed selected substring, or the whole joined text when nothing
                // is selected, and then closes the sheet.
                IconButton({
                    portaPortapapers.setText(
                        AnnotatedString(text.text.substring(rang(text.text, text).first,
                            rang(text.text, text).second))
                    )
                    tanca()
                }) { Icon(Icons.Default.ContentCopy, contentDescription = "Copia al portaretalls") }
                if (llegeixDesDaqui != null) IconButton({ llegeixDesDaqui(); tanca() }) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "Llegeix des d'ací")
                }
            }
            // The hint shows only while the dictionary is available and nothing is selected.
            if (buscaParaula != null) {
                if (text.selection.collapsed) {
                    Text("Per buscar una paraula al diccionari, selecciona-la.",
                        color = Xoriguer.mut, fontSize = 11.sp)
                }
            }

            // ---- Cites ja existents en aquest paràgraf ----
            if (existents.isNotEmpty()) {
                HorizontalDivider(color = Xoriguer.ui3)
                Text("En aquest paràgraf", color = Xoriguer.mut, fontSize = 12.sp)
                // Only CITA annotations get a card. Tapping a card opens the edit dialog, and the
                // icon calls esborra at once.
                existents.filter { it.tipus == TipusAnotacio.CITA }.forEach { c ->
                    TargetaCita(c, false, onClick = { editant = c }, accions = {
                        IconButton({ esborra(c) }) {
                            Icon(Icons.Default.HighlightOff, contentDescription = "Esborra",
                                tint = Xoriguer.mut, modifier = Modifier.size(18.dp))
                        }
                    })
                }
            }
        }
    }
    // The dialog sits outside the sheet. Saving passes the edited copy to actualitza and closes
    // only the dialog, leaving the sheet open.
    editant?.let { c ->
        DialegEditaCita(c, desa = { actualitza(it); editant = null },
            esborra = { esborra(c); editant = null }, tanca = { editant = null })
    }
}

/**
 * Computes each paragraph's start offset in the joined text. scan yields running sums from 0 plus
 * one final total, which is dropped. Example: lengths 10 and 5 with "\n\n" give [0, 12, 19], then
 * [0, 12].
 */
private fun indicis(primer: Int, ultim: Int, paragrafs: List<String>, separador: String) =
    (primer..ultim).scan(0) { a, i -> a + paragrafs[i].length + separador.length }.dropLast(1)

private fun aParagraf(
    paragrafs: List<String>, primer: Int, ultim: Int,
    separador: String, posicio: Int, esFi: Boolean,
): Pair<Int, Int> {
    val ind = indicis(primer, ultim, paragrafs, separador)
    // Finds the last paragraph starting at or before posicio. maxOf keeps the index at 0 should no
    // start qualify.
    val index = maxOf(ind.indexOfLast { it <= posicio }, 0)
    // An end offset sitting exactly on a paragraph start belongs to the end of the previous
    // paragraph. Example: with lengths 10 and 5, fi = 12 gives index 1 and 12 - 12 = 0, so the
    // result is (primer, 10).
    if (esFi && index > 0 && posicio - ind[index] <= 0) {
        return (primer + index - 1) to paragrafs[primer + index - 1].length
    }
    // Otherwise the offset within the paragraph is clamped to its length, so a position inside the
    // separator maps to the paragraph end. Example: 11 with length 10 gives 10.
    return (primer + index) to (posicio - ind[index]).coerceIn(0, paragrafs[primer + index].length)
}

/**
 * Selection ends can be reversed after dragging backward, so they are put in order; a collapsed
 * selection means the whole string.
 */
private fun rang(s: String, v: TextFieldValue): Pair<Int, Int> {
    return if (v.selection.collapsed) 0 to s.length
    else minOf(v.selection.start, v.selection.end) to
            maxOf(v.selection.start, v.selection.end)
}

// =====================================================================
//  TARGETES I DIÀLEGS DE CITES
// =====================================================================

@Composable
fun TargetaCita(
    a: Anotacio, mostraLlibre: Boolean, onClick: () -> Unit,
    accions: @Composable RowScope.() -> Unit = {},
) {
    // IntrinsicSize.Min lets the stripe's fillMaxHeight follow the text column's height. The
    // stripe is orange for bookmarks and the annotation colour otherwise.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)
        .background(Xoriguer.fons.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)) {
        Box(Modifier.width(5.dp).fillMaxHeight().background(
            if (a.tipus == TipusAnotacio.MARCADOR) Xoriguer.taronja else a.color.color,
            RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A bookmark shows its text next to an icon, up to 2 lines. A quote appears in
            // guillemets in serif, up to 8 lines.
            if (a.tipus == TipusAnotacio.MARCADOR) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Bookmark, null, Modifier.size(16.dp), tint = Xoriguer.taronja)
                    Spacer(Modifier.width(6.dp))
                    Text(a.text, color = Xoriguer.txt, fontSize = 14.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis)
                }
            } else {
                Text("«${a.text}»", color = Xoriguer.txt, fontSize = 15.sp,
                    fontFamily = FontFamily.Serif, lineHeight = 21.sp, maxLines = 8,
                    overflow = TextOverflow.Ellipsis)
            }
            if (a.teNota) Row {
                Icon(Icons.Default.EditNote, null, Modifier.size(16.dp), tint = Xoriguer.taronja)
                Spacer(Modifier.width(6.dp))
                Text(a.nota, color = Xoriguer.crema, fontSize = 13.sp,
                    fontStyle = FontStyle.Italic)
            }
            // The percentage is truncated to an integer, so 0.427 shows as 42 %. The book title
            // appears only when mostraLlibre is set.
            Text((if (mostraLlibre) "${a.titolLlibre} · " else "") +
                "${(a.percent * 100).toInt()} % · ${a.dataCurta()}",
                color = Xoriguer.mut, fontSize = 11.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // The action slot is vertically centred at the card's right end.
        Row(Modifier.align(Alignment.CenterVertically)) { accions() }
    }
}

/**
 * The note and colour are edited in local state, and nothing is reported until Desa passes a copy
 * of a with the trimmed note and chosen colour. Dismissing discards the edits, and only CITA gets
 * the colour picker.
 */
@Composable
fun DialegEditaCita(
    a: Anotacio, desa: (Anotacio) -> Unit, esborra: () -> Unit, tanca: () -> Unit,
) {
    var nota by remember { mutableStateOf(a.nota) }
    var color by remember { mutableStateOf(a.color) }
    AlertDialog(onDismissRequest = tanca, containerColor = Xoriguer.ui,
        title = { Text(if (a.tipus == TipusAnotacio.MARCADOR) "Marcador" else "Cita") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(if (a.tipus == TipusAnotacio.MARCADOR) a.text
                    else "«${a.text}»",
                    color = Xoriguer.txt, fontFamily = FontFamily.Serif,
                    maxLines = 6, overflow = TextOverflow.Ellipsis)
                if (a.tipus == TipusAnotacio.CITA)
                    Colors(color, mida = 30) { color = it }
                OutlinedTextField(nota, { nota = it }, label = { Text("Nota") },
                    modifier = Modifier.fillMaxWidth(), minLines = 2,
                    colors = OutlinedTextFieldDefaults.colors(cursorColor = Xoriguer.taronja,
                        focusedBorderColor = Xoriguer.taronja, focusedLabelColor = Xoriguer.taronja))
            }
        },
        confirmButton = {
            TextButton({ desa(a.copy(nota = nota.trim(), color = color)) }) {
                Text("Desa")
            }
        },
        dismissButton = { TextButton(esborra) { Text("Esborra-la") } },
    )
}
