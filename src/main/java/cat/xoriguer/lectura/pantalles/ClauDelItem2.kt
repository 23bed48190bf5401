package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

/**
 * Clau dels elements de la llista segons la seva posició.
 */
class ClauDelItem2(
    private val key: Function1<Anotacio?, Any?>,
    private val items: List<Anotacio>
) : Function1<Int?, Any?> {
    /**
     * La clau de l'element a la posició donada.
     */
    override fun invoke(index: Int?): Any? = key.invoke(items[index!!])
}
