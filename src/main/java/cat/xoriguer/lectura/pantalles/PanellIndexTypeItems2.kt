package cat.xoriguer.lectura.pantalles

@Suppress("unused", "Unused")
/** El `contentType` dels elements de la secció d'anotacions. */
internal class PanellIndexTypeItems2(
	private val items: List<*>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		// Només accedeix a l'element; no hi ha tipus de contingut.
		items[index]
		// Reading items[index] throws for a bad index; otherwise the result is always null.
		return null
	}
}
