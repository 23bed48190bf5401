/*
 * Click handler for the delete button: on invoke it calls esborra on the captured Anotacions with
 * the captured annotation.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions

@Suppress("unused", "Unused")
/** `onClick = { anotacions.esborra(anotacio) }` del botó d'esborrar. */
internal class PanellIndexDeleteClick(
	private val anotacions: Anotacions, private val anotacio: Anotacio,
) : () -> Unit {
	override fun invoke() { anotacions.esborra(anotacio) }
}
