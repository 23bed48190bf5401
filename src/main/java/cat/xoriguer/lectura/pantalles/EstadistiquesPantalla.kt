/*
 * Builds a scrollable reading-statistics screen from the statistics held by a Biblioteca. It shows
 * today's minutes against a daily goal with a slider to change that goal, three summary tiles, a
 * seven-day bar chart, the finished books, and the ten books with the most reading time. Every
 * figure is read from bib.estadistiques. A map from path to Llibre decides which rows can open a
 * book through obre. Only two actions write back to the statistics: canviaObjectiu when the slider
 * is released, and desmarcaAcabat from a row's close button. Targeta and Xifra give the shared
 * card look, and durada formats every duration.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Calendari
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Estadístiques de lectura: quant has llegit avui, l'objectiu diari, la ratxa
 * de dies i els llibres acabats.
 */
@Composable
fun EstadistiquesPantalla(
    bib: Biblioteca,
    obre: (Llibre) -> Unit,
    enrere: () -> Unit,
) {
    val e = bib.estadistiques
    // Lookup from a file path to its book, used to make rows clickable and to find titles; if two
    // books share a path, associateBy keeps the last one.
    val index = bib.llibres.associateBy { it.cami }

    Column(Modifier.fillMaxSize().background(Xoriguer.fons)) {
        Capcalera()

        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = enrere) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Enrere", tint = Xoriguer.crema)
            }
            Text(
                "Estadístiques", Modifier.weight(1f),
                color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
        }

        // The width cap comes after padding, so on wide screens the content stays at most 720 dp;
        // wrapContentWidth lets it be narrower than the full width that fillMaxSize fixes.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .wrapContentWidth(Alignment.Start)
                .widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // --- Avui i objectiu ---
            Targeta {
                val minutsAvui = e.minutsAvui()
                val objectiu = e.objectiuMinuts
                Text("Avui", color = Xoriguer.mut, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        "$minutsAvui", color = Xoriguer.crema, fontSize = 40.sp,
                        fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                    )
                    Text(
                        " de $objectiu min", color = Xoriguer.mut, fontSize = 16.sp,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                    Spacer(Modifier.weight(1f))
                    // The goal counts as met at equality, so 30 of 30 minutes already shows the
                    // check mark.
                    if (minutsAvui >= objectiu) {
                        Text(
                            "Objectiu complert ✓", color = Xoriguer.taronja,
                            fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                }
                // Fraction of the goal read today, clamped for the bar: 12 of 30 gives 0.4, and 45
                // of 30 gives 1.5, which is clamped to 1.
                val progres = (minutsAvui.toFloat() / objectiu.toFloat()).coerceIn(0f, 1f)
                LinearProgressIndicator(
                    progress = { progres },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = Xoriguer.taronja,
                    trackColor = Xoriguer.ui3,
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(10.dp))
                Text("Objectiu diari: $objectiu min", color = Xoriguer.txt, fontSize = 14.sp)
                // Lliscador de l'objectiu, en passos de 5 minuts; es desa en deixar-lo anar.
                var valor by remember { mutableFloatStateOf(objectiu.toFloat()) }
                // Copies the stored goal back into the local slider value whenever objectiu
                // changes, so the slider follows the saved goal rather than keeping a stale drag
                // position.
                LaunchedEffect(objectiu) { valor = objectiu.toFloat() }
                // Dragging snaps down to a multiple of 5 (47.8 / 5 = 9.56, truncated to 9, giving
                // 45) within 5 to 240. The goal is saved once, on release, not on every drag step.
                Slider(
                    value = valor,
                    onValueChange = { valor = (it / 5).toInt() * 5f },
                    valueRange = 5f..240f,
                    onValueChangeFinished = { e.canviaObjectiu(valor.toInt()) },
                    colors = SliderDefaults.colors(
                        thumbColor = Xoriguer.taronja,
                        activeTrackColor = Xoriguer.taronja,
                        inactiveTrackColor = Xoriguer.ui3,
                    ),
                )
            }

            // --- Ratxa, total, pàgines ---
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only a streak of exactly 1 takes the singular label; 0 and 2 or more read "dies
                // seguits".
                val ratxa = e.ratxa()
                Xifra(
                    Modifier.weight(1f), "$ratxa",
                    if (ratxa == 1) "dia seguit" else "dies seguits",
                )
                Xifra(Modifier.weight(1f), durada(e.segonsTotals()), "en total")
                Xifra(Modifier.weight(1f), "${e.paginesTotals()}", "pàgines")
            }

            // --- Últims 7 dies (gràfic de barres dibuixat a mà) ---
            Targeta {
                Text("Últims 7 dies", color = Xoriguer.mut, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // Each entry pairs a day with that day's data, whose segons and pagines are read
                // below.
                val setmana = e.ultims(7)
                // The chart's full height in minutes is the best day, but never less than the
                // goal, so the goal never lies above the chart. With a best day of 90 and a goal
                // of 30 the scale is 90; with a best day of 10 it is 30, and the bar is a third
                // high. maxOf throws on an empty list, so this needs ultims to return at least one
                // day.
                val maxMin = (setmana.maxOf { it.second.segons } / 60f).coerceAtLeast(
                    e.objectiuMinuts.toFloat(),
                )
                Row(
                    Modifier.fillMaxWidth().height(150.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    for ((dia, dada) in setmana) {
                        // Whole minutes by integer division: 119 seconds counts as 1.
                        val min = (dada.segons / 60)
                        Column(
                            Modifier.weight(1f).fillMaxHeight(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Bottom,
                        ) {
                            // A day with no whole minute gets an empty label, but the row keeps
                            // its place so the bars stay aligned.
                            Text(
                                if (min > 0) "$min" else "",
                                color = Xoriguer.txt, fontSize = 11.sp,
                            )
                            // The bar is at least 2% high, so an empty day still shows a sliver.
                            // The 0.8 factor leaves room in the 150 dp column for the labels above
                            // and below. For example, 15 of 30 gives 0.5, then 0.4 of the height.
                            val proporcio = (min / maxMin).coerceIn(0.02f, 1f)
                            // Days that reach the goal are drawn in solid orange; the others use
                            // the darker orange at 60% alpha.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .fillMaxHeight(proporcio * 0.8f)
                                    .background(
                                        if (min >= e.objectiuMinuts)
                                            Xoriguer.taronja else Xoriguer.taronjaFosc.copy(alpha = 0.6f),
                                        RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp),
                                    ),
                            )
                            // Today's weekday label is highlighted by comparing each day with
                            // e.avui().
                            Text(
                                Calendari.diaSetmana(dia),
                                color = if (dia == e.avui()) Xoriguer.taronja else Xoriguer.mut,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                // The weekly totals sum all seven entries, including days with less than a minute
                // that show no label.
                val paginesSetmana = setmana.sumOf { it.second.pagines }
                Spacer(Modifier.height(6.dp))
                Text(
                    "${durada(setmana.sumOf { it.second.segons })} i $paginesSetmana pàgines aquesta setmana · minuts per dia",
                    color = Xoriguer.mut, fontSize = 12.sp,
                )
            }

            // --- Llibres acabats ---
            Targeta {
                Text("Llibres acabats", color = Xoriguer.mut, fontSize = 13.sp)
                // The count for the year and the full count both come from the same statistics, so
                // the second is at least as large only if acabatsAquestAny counts a subset of
                // acabats.
                Text(
                    "${e.acabatsAquestAny()} aquest any · ${e.acabats.size} en total",
                    color = Xoriguer.crema, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                // The hint appears only when the list is empty; the loop below then draws nothing.
                if (e.acabats.isEmpty()) {
                    Text(
                        "Quan arribis al final d'un llibre, sortirà aquí. També pots marcar-lo com a llegit des de la fitxa del llibre (mantén-lo premut a la biblioteca).",
                        color = Xoriguer.mut, fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
                for (a in e.acabats) {
                    val enBiblioteca = a.cami in index
                    // A finished book whose path is no longer in the library is still listed but
                    // cannot be clicked. The click looks the path up again, so a missing entry
                    // does nothing.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = enBiblioteca) { index[a.cami]?.let(obre) }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                a.titol, color = Xoriguer.txt, fontFamily = FontFamily.Serif,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // listOfNotNull drops a null autor, so the line shows just the date
                            // with no stray separator.
                            Text(
                                listOfNotNull(a.autor, Calendari.llarga(a.dia)).joinToString(" · "),
                                color = Xoriguer.mut, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Removal is by path, so it works even for books no longer in the library.
                        IconButton(onClick = { e.desmarcaAcabat(a.cami) }) {
                            Icon(Icons.Rounded.Close, "Treure de la llista", tint = Xoriguer.mut)
                        }
                    }
                }
            }

            // --- Llibres on has passat més estona ---
            if (e.perLlibre.isNotEmpty()) {
                Targeta {
                    Text("On has passat més estona", color = Xoriguer.mut, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    // Entries are sorted by seconds, most first, and only the first ten are kept.
                    // sortedByDescending is stable, so ties keep the map's own order.
                    for ((cami, segons) in e.perLlibre.entries.sortedByDescending { it.value }.take(10)) {
                        val enBiblioteca = cami in index
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = enBiblioteca) { index[cami]?.let(obre) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // titolDe falls back to the bare file name when the path is no longer
                            // in the library.
                            Text(
                                titolDe(index, cami), Modifier.weight(1f), color = Xoriguer.txt,
                                fontFamily = FontFamily.Serif, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Seconds per book go through the same durada format as the totals.
                            Text(durada(segons), color = Xoriguer.taronja, fontSize = 13.sp)
                        }
                    }
                }
            }

            Text(
                "El temps només compta mentre llegeixes: si deixes el llibre obert sense tocar-lo durant 3 minuts, s'atura (llevat que l'estigui llegint la veu).",
                color = Xoriguer.mut, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            )
        }
    }
}

/** El títol del llibre segons la biblioteca, o el nom del fitxer si ja no hi és. */
private fun titolDe(index: Map<String, Llibre>, cami: String): String =
    index[cami]?.titol ?: cami.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')

/**
 * Shared card container: full width, rounded background and 14 dp padding. The content runs in
 * ColumnScope so callers can use weight and other Column modifiers.
 */
@Composable
private fun Targeta(contingut: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Xoriguer.ui, RoundedCornerShape(10.dp))
            .padding(14.dp),
        content = contingut,
    )
}

/**
 * Summary tile. The caller passes the modifier so that weight(1f) splits the row into equal
 * thirds. Both texts are limited to one line to keep the tiles the same height.
 */
@Composable
private fun Xifra(modifier: Modifier, valor: String, etiqueta: String) {
    Column(
        modifier
            .background(Xoriguer.ui, RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            valor, color = Xoriguer.crema, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Text(etiqueta, color = Xoriguer.mut, fontSize = 12.sp, maxLines = 1)
    }
}

/** Converteix un nombre de segons en un text curt: "32 min", "1 h 12 min". */
fun durada(segons: Long): String {
    // Integer division floors at each step: 1920 seconds gives 32 and "32 min"; 4320 gives 72 and
    // "1 h 12 min"; 3600 gives "1 h 0 min"; anything under 60 seconds gives "0 min".
    val minuts = segons / 60
    return if (minuts >= 60) "${minuts / 60} h ${minuts % 60} min" else "$minuts min"
}
