/*
 * Turns a key function that takes an index and an item into a key lookup by index alone.
 */
package cat.xoriguer.lectura.pantalles

class TextLlibreClau(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        val item = items[i]
        return key(i, item)
    }
}
