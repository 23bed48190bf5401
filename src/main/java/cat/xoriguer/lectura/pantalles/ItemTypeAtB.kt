/*
 * Resolves a content type by index: the item at that position in items goes to contentType, and
 * its result, null included, is returned.
 */
package cat.xoriguer.lectura.pantalles

internal class ItemTypeAtB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
