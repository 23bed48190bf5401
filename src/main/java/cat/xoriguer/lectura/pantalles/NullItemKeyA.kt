package cat.xoriguer.lectura.pantalles

/** Funció per defecte que retorna sempre null per a qualsevol element. */
internal class NullItemKeyA : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null, including for a null item.
     */
    override fun invoke(item: Any?): Any? = null
}
