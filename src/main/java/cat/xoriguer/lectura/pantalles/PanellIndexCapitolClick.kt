/*
 * Click handler for a chapter entry: on invoke it passes the chapter's bloc, together with vesA
 * and tanca, to panellIndexVes.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Capitol

@Suppress("unused", "Unused")
/** `clickable { panellIndexVes(vesA, tanca, capitol.bloc) }`. */
internal class PanellIndexCapitolClick(
	private val capitol: Capitol, private val vesA: (Int) -> Unit, private val tanca: () -> Unit,
) : () -> Unit {
	override fun invoke() { panellIndexVes(vesA, tanca, capitol.bloc) }
}
