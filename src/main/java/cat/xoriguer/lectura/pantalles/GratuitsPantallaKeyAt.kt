package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.EntradaCataleg

/**
 * Identificador (estable) de l'item d'una posició donada.
 *
 * @property key selector d'identificador per entrada.
 * @property items entrades del catàleg.
 */
class GratuitsPantallaKeyAt(
    private val key: (EntradaCataleg) -> Any?,
    private val items: List<EntradaCataleg>,
) : (Int) -> Any? {
    /**
     * index must be a valid position in items, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
