package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

import cat.xoriguer.lectura.dades.Anotacio

@Suppress("unused", "Unused")
/**
 * Marca l'anotació com la que s'està editant al panell d'índex.
 */
internal class PanellIndexEditClick(
	private val anotacio: Anotacio, private val editantDelegate: MutableState<Anotacio?>,
) : () -> Unit {
	/**
	 * The state holds a single annotation, so this replaces whatever was stored; clicking the same
	 * annotation twice stores the same value.
	 */
	override fun invoke() { editantDelegate.value = anotacio }
}
