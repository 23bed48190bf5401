package cat.xoriguer.lectura.pantalles

/**
 * Valor per defecte per a qualsevol element: sempre null.
 */
object ClauBuida2 : Function1<Any?, Void?> {
    /**
     * Every element, null included, maps to null, so all share one value.
     */
    override fun invoke(item: Any?): Void? = null
}
