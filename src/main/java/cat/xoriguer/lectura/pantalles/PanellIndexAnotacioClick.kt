/*
 * Click handler for an annotation entry: on invoke it passes the annotation's bloc, together with
 * vesA and tanca, to panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

@Suppress("unused", "Unused")
/** `onClick = { panellIndexVes(vesA, tanca, anotacio.bloc) }`. */
internal class PanellIndexAnotacioClick(
	private val anotacio: Anotacio, private val vesA: (Int) -> Unit, private val tanca: () -> Unit,
) : () -> Unit {
	override fun invoke() { panellIndexVes(vesA, tanca, anotacio.bloc) }
}
