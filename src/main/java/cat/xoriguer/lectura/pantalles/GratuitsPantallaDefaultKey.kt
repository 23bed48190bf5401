package cat.xoriguer.lectura.pantalles

/**
 * Tipus de contingut per defecte d'un item: sempre `null`.
 */
object GratuitsPantallaDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(entrada: Any?): Any? = null
}
