/*
 * Maps a grid index to a content type by applying contentType to the item at that position in
 * items.
 */
package cat.xoriguer.lectura.pantalles

internal class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
