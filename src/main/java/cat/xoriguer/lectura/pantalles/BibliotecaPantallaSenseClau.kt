/*
 * Key function that ignores its argument and always returns null.
 */
package cat.xoriguer.lectura.pantalles

object BibliotecaPantallaSenseClau : Function1<Any?,Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
