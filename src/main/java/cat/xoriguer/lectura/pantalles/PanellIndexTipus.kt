/*
 * Content-type lookup for the index list that gives every item the type null.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

class PanellIndexTipus(private val items: List<Anotacio>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i.
        items[i]
        return null
    }
}
