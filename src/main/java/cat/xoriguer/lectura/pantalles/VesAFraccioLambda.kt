/*
 * Suspending action that moves the non-null navigation to fraction v.
 */
package cat.xoriguer.lectura.pantalles

internal class VesAFraccioLambda(val nav: Navegacio, val v: Float) : suspend () -> Unit {
    override suspend fun invoke() { nav.vesAFraccio(v) }
}
