package cat.xoriguer.lectura.pantalles

@Suppress("unused", "Unused")
/** La clau estable d'un element de la secció d'anotacions. */
internal class PanellIndexKeyItems2(
	private val key: (Int, Any?) -> Any, private val items: List<*>,
) : (Int) -> Any {
	/**
	 * The key callback receives both the position and the element itself.
	 */
	override fun invoke(index: Int): Any = key(index, items[index])
}
