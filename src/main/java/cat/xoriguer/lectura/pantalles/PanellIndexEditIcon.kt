/*
 * Composable edit button for an annotation row. It draws an IconButton with the Edit icon, and its
 * click runs PanellIndexEditClick, which writes this annotation into editantDelegate.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Anotacio

@Suppress("unused", "Unused")
/**
 * El botó d'«editar anotació» de la llista del panell d'índex.
 */
internal class PanellIndexEditIcon(
	private val anotacio: Anotacio, private val editantDelegate: MutableState<Anotacio?>,
) : @Composable (RowScope) -> Unit {
	@Composable
	override fun invoke(scope: RowScope) {
		// Writing to the MutableState makes any composable that reads editantDelegate recompose
		// with this annotation.
		IconButton(
			onClick = PanellIndexEditClick(anotacio, editantDelegate),
			content = { Icon(Icons.Default.Edit, contentDescription = null) }
		)
	}
}
