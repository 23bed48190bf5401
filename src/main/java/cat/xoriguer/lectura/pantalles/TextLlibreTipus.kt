/*
 * Content-type lookup that returns null for every index, after indexing items.
 */
package cat.xoriguer.lectura.pantalles

class TextLlibreTipus(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
