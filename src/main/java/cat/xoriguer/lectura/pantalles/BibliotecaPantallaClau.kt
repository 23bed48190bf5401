/*
 * Adapts a per-book key function to an index: looks up items[index], then applies key.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Llibre

class BibliotecaPantallaClau(
    private val key: Function1<Llibre, Any>,
    private val items: List<Llibre>
) : Function1<Int,Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
