package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Anotacio

/**
 * Tipus de contingut dels elements de la llista segons la seva posició.
 */
class TipusDelItem(
    private val contentType: Function1<Anotacio?, Any?>,
    private val items: List<Anotacio>
) : Function1<Int?, Any?> {
    /**
     * El tipus de contingut de l'element a la posició donada.
     */
    override fun invoke(index: Int?): Any? = contentType.invoke(items[index!!])
}
