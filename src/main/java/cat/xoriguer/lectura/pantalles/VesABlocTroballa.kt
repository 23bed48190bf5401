/*
 * Suspending action that moves navigation to t.bloc at offset t.ini, or does nothing when
 * navigation is null.
 */
package cat.xoriguer.lectura.pantalles

internal class VesABlocTroballa(val nav: Navegacio?, val t: Troballa) : suspend () -> Unit {
    override suspend fun invoke() { nav?.vesABloc(t.bloc, t.ini) }
}
