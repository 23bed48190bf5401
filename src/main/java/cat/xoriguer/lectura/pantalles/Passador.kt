package cat.xoriguer.lectura.pantalles

/**
 * Sap quina pàgina es mostra i hi pot saltar.
 */
interface Passador {
    val actual: Int
    /**
     * anima asks for an animated move; an implementation may still jump.
     */
    suspend fun ves(p: Int, anima: Boolean)
}
