/*
 * Renders one chapter title in a lazy list. The title is orange and bold when the chapter contains
 * position actual, and a click passes the chapter's bloc on through PanellIndexCapitolClick.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.tema.Xoriguer

@Suppress("unused", "Unused")
/**
 * Una entrada de la secció de capítols del panell d'índex (títol marcat si és el capítol actual).
 */
internal class PanellIndexCapitolItem(
	private val items: List<Capitol>, private val actual: Int, private val caps: List<Capitol>,
	private val vesA: (Int) -> Unit, private val tanca: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		val capitol = items[index]
		// A chapter is active when it starts at or before actual and it is either the last one or
		// the next chapter starts after actual. For example, with blocs 0, 5, 12 and actual 7,
		// index 1 is active because 5 <= 7 and 12 > 7. Index reads caps as well as items, so both
		// lists must line up.
		val actiu = capitol.bloc <= actual && (index == caps.lastIndex || caps[index + 1].bloc > actual)
		val color = if (actiu) Xoriguer.taronja else Xoriguer.txt
		val weight = if (actiu) FontWeight.Bold else FontWeight.Normal
		Text(
			text = capitol.titol, color = color,
			fontWeight = weight, modifier = Modifier.fillMaxWidth()
				.clickable(onClick = PanellIndexCapitolClick(capitol, vesA, tanca))
				.padding(horizontal = 4.dp, vertical = 10.dp)
		)
	}
}
