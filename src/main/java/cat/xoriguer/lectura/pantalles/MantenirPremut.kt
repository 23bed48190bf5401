/*
 * Long-press callback that forwards its fixed index i to mantePremut.
 */
package cat.xoriguer.lectura.pantalles

internal class MantenirPremut(
    private val mantePremut: (Int) -> Unit,
    private val i: Int
) : () -> Unit {
    override fun invoke() {
        mantePremut(i)
    }
}
