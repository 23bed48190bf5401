/*
 * Turns a per-item key function into an index-based one: it looks up the item at the index in
 * items and applies key to it.
 */
package cat.xoriguer.lectura.pantalles

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
