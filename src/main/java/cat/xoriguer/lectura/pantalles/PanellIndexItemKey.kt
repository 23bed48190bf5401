package cat.xoriguer.lectura.pantalles

@Suppress("unused", "Unused")
/** La clau estable d'un element del panell d'índex. */
internal class PanellIndexItemKey(
	private val key: (Int, Any?) -> Any, private val items: List<*>,
) : (Int) -> Any {
	/**
	 * An index outside items throws IndexOutOfBoundsException before key runs.
	 */
	override fun invoke(index: Int): Any = key(index, items[index])
}
