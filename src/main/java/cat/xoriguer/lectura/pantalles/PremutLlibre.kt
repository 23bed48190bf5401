package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

/**
 * Acció de pulsació llarga sobre una portada: passa el llibre a [premut].
 */
internal class PremutLlibre(
    private val premut: (Llibre) -> Unit,
    private val llibre: Llibre
) : () -> Unit {
    /**
     * The book is fixed at construction, so another book needs another instance.
     */
    override fun invoke() {
        premut(
            llibre
        )
    }
}
