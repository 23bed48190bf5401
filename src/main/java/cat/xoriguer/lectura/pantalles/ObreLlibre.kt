/*
 * Binds one book to the open callback as a no-argument action; invoking it calls obre with that
 * book.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

internal class ObreLlibre(
    private val obre: (Llibre) -> Unit,
    private val llibre: Llibre
) : () -> Unit {
    override fun invoke() {
        obre(
            llibre
        )
    }
}
