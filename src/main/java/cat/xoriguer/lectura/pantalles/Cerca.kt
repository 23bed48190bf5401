/*
 * Shows a bottom sheet for searching the open book's text and lists the hits as tappable snippets.
 * The query starts from `inicial`. Each change to it restarts a debounced search that runs
 * `CercaText.cerca` off the main thread and stores the list in `resultats`. Each row shows an
 * optional page and chapter label and the match highlighted in context. Tapping a row calls `ves`
 * with the hit and the current query, and dismissing the sheet calls `tanca`.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import cat.xoriguer.lectura.tema.Xoriguer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Panell de cerca al llibre obert.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PanellCerca(
    c: Contingut,
    capitols: List<Capitol>,
    /** Pàgina (comptant des de 0) d'una troballa; null si no se'n mostra cap. */
    paginaDe: ((Troballa) -> Int)?,
    /** Text amb què comença la cerca. */
    inicial: String,
    ves: (Troballa, String) -> Unit,
    tanca: () -> Unit,
) {
    var q by remember { mutableStateOf(inicial) }
    // A null value means no search has finished yet. Later query changes keep the old list on
    // screen until the new one replaces it.
    var resultats by remember { mutableStateOf<List<Troballa>?>(null) }
    val requester = remember { FocusRequester() }
    // En obrir el panell, el camp agafa el focus.
    LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    // Espera una mica abans de cercar, perquè no es cerqui a cada lletra.
    LaunchedEffect(q) {
        // `LaunchedEffect` is keyed on `q`, so each keystroke cancels the pending delay or search
        // and starts over. Only a query left unchanged for 250 ms is searched.
        delay(250)
        resultats = withContext(Dispatchers.Default) {
            CercaText.cerca(c, q)
        }
    }
    ModalBottomSheet(
        onDismissRequest = tanca,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Xoriguer.ui,
    ) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            OutlinedTextField(
                value = q,
                onValueChange = { q = it },
                modifier = Modifier.fillMaxWidth().focusRequester(requester),
                placeholder = { Text("Cerca") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Xoriguer.taronja,
                    cursorColor = Xoriguer.taronja,
                ),
            )
            val n = resultats
            Text(
                when {
                    // The length check comes first, so this hint shows even when an earlier search
                    // left results.
                    q.trim().length < 2 -> "Escriu almenys dues lletres. No cal posar els accents."
                    n == null -> "Cercant…"
                    n.isEmpty() -> "No hi surt enlloc."
                    // This assumes the search caps its list near 500 hits; any list of 500 or more
                    // is reported this way.
                    n.size >= 500 -> "Més de 500 resultats (es mostren els primers)."
                    else -> "${n.size} resultat${if (n.size == 1) "" else "s"}"
                },
                Modifier.padding(vertical = 8.dp),
                color = Xoriguer.mut, fontSize = 12.sp,
            )
        }
        // The list sits outside the padded `Column` so its rows span the full width and scroll
        // within at most 560 dp.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 560.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            items(resultats ?: emptyList()) { t ->
                val text = c.blocs[t.bloc].text
                // The snippet keeps 50 characters before the match and 70 after, clamped to the
                // block. For example, `ini`=30, `fi`=36 in an 80-character text gives 0..80 (106
                // clamped), so no ellipsis is added on either side.
                val ini = (t.ini - 50).coerceAtLeast(0)
                val fi = (t.fi + 70).coerceAtMost(text.length)
                Column(
                    Modifier.fillMaxWidth().clickable { ves(t, q) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    // The page is shown 1-based from the 0-based `paginaDe` value, and is left out
                    // when `paginaDe` is null. A null chapter is also dropped, so the label can be
                    // a single part or empty.
                    Text(
                        listOfNotNull(paginaDe?.let { "Pàgina ${it(t) + 1}" },
                            capitolDe(capitols, t.bloc)).joinToString(" · "),
                        color = Xoriguer.taronja, fontSize = 11.sp,
                    )
                    Text(buildAnnotatedString {
                        if (ini > 0) append("…")
                        // The `substring` calls rely on `t.ini ≤ t.fi ≤ text.length` for the block
                        // indexed by `t.bloc`.
                        append(text.substring(ini, t.ini))
                        withStyle(SpanStyle(Xoriguer.fons, fontWeight = FontWeight.Bold,
                            background = Xoriguer.taronja)) { append(text.substring(t.ini, t.fi)) }
                        append(text.substring(t.fi, fi))
                        if (fi < text.length) append("…")
                    }, color = Xoriguer.txt, fontFamily = FontFamily.Serif, fontSize = 14.sp,
                        lineHeight = 20.sp, maxLines = 3)
                }
            }
        }
    }
}
