package cat.xoriguer.lectura.pantalles

@Suppress("unused", "Unused")
/** La clau estable d'un element de la tercera secció del panell d'índex. */
internal class PanellIndexKeyItems3(
	private val key: (Int, Any) -> Any, private val items: List<Any>,
) : (Int) -> Any {
	/**
	 * Unlike the other key classes, the elements and the key argument here are non-null Any.
	 */
	override fun invoke(index: Int): Any = key(index, items[index])
}
