/*
 * Suspending action that moves navigation to block b, or does nothing when navigation is null.
 */
package cat.xoriguer.lectura.pantalles

private class VesABlocLambda(val nav: Navegacio?, val b: Int) : suspend () -> Unit {
    override suspend fun invoke() { nav?.vesABloc(b) }
}
