package cat.xoriguer.lectura.pantalles

@Suppress("unused", "Unused")
/** Tipus de contingut dels elements del panell d'índex. */
internal class PanellIndexItemType(
	private val items: List<*>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// Només accedeix a l'element; no hi ha tipus de contingut.
		items[index]
		// A null type places every item in the same content-type group.
		return null
	}
}
