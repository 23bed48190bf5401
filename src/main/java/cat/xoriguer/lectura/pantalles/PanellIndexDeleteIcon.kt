/*
 * Composable delete button for an annotation row. It draws an IconButton with the Delete icon, and
 * its click runs PanellIndexDeleteClick for the same Anotacions and annotation.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

@Suppress("unused", "Unused")
/**
 * El botó d'«esborrar anotació» de la llista del panell d'índex.
 */
internal class PanellIndexDeleteIcon(
	private val anotacions: Anotacions, private val anotacio: Anotacio,
) : @Composable (RowScope) -> Unit {
	@Composable
	override fun invoke(scope: RowScope) {
		// A new handler object is built on every recomposition, and it holds the current
		// anotacions and anotacio.
		IconButton(
			onClick = PanellIndexDeleteClick(anotacions, anotacio),
			content = { Icon(Icons.Default.Delete, contentDescription = null) }
		)
	}
}
