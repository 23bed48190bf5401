/*
 * Suspending action that moves navigation to block it, or does nothing when navigation is null.
 */
package cat.xoriguer.lectura.pantalles

private class VesABlocItLambda(val nav: Navegacio?, val it: Int) : suspend () -> Unit {
    override suspend fun invoke() { nav?.vesABloc(it) }
}
