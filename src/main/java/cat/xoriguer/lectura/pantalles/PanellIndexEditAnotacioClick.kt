/*
 * Private click handler for an annotation: on invoke it passes the annotation's bloc, together
 * with vesA and tanca, to panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

@Suppress("unused", "Unused")
/** `{ panellIndexVes(vesA, tanca, anotacio.bloc) }`. */
private class PanellIndexEditAnotacioClick(
	private val anotacio: Anotacio, private val vesA: (Int) -> Unit, private val tanca: () -> Unit,
) : () -> Unit {
	override fun invoke() { panellIndexVes(vesA, tanca, anotacio.bloc) }
}
