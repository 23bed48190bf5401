package cat.xoriguer.lectura.pantalles

/** Funció per defecte que retorna sempre null per a qualsevol element. */
internal class NullItemKeyB : (Any?) -> Any? {
    /**
     * Returns null for every item, exactly like NullItemKeyA.
     */
    override fun invoke(item: Any?): Any? = null
}
