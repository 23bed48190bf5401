package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.EntradaCataleg

/**
 * Tipus de contingut de l'item d'una posició donada.
 *
 * @property contentType selector de tipus de contingut per entrada.
 * @property items entrades del catàleg.
 */
class GratuitsPantallaContentType(
    private val contentType: (EntradaCataleg) -> Any?,
    private val items: List<EntradaCataleg>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key: index must be valid in items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
