package cat.xoriguer.lectura.pantalles

/** Calcula la clau de l'element que ocupa la posició [index] de [items]. */
internal class ItemKeyAtB(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * key must return non-null; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
