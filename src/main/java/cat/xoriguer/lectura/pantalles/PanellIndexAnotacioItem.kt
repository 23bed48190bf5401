/*
 * Renders one annotation row in a lazy list. The item at the given index is shown as a TargetaCita
 * without its book; its click handler and delete action are built from that same annotation.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

@Suppress("unused", "Unused")
/** La fila d'una anotació al panell d'índex. */
internal class PanellIndexAnotacioItem(
	private val items: List<Anotacio>, private val vesA: (Int) -> Unit, private val tanca: () -> Unit,
	private val anotacions: Anotacions,
) : @Composable (LazyItemScope, Int) -> Unit {
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		// The index must lie within items, or this lookup throws.
		val anotacio = items[index]
		TargetaCita(
			a = anotacio, mostraLlibre = false, onClick = PanellIndexAnotacioClick(anotacio, vesA, tanca),
			accions = { PanellIndexDeleteIcon(anotacions, anotacio)(this) }
		)
	}
}
