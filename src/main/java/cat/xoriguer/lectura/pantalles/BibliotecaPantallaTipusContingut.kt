/*
 * Adapts a per-book content-type function to an index: applies it to items[index], possibly
 * yielding null.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

class BibliotecaPantallaTipusContingut(
    private val contentType: Function1<Llibre, Any?>,
    private val items: List<Llibre>
) : Function1<Int,Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
