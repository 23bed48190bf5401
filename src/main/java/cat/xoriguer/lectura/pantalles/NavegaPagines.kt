/*
 * Hands the navigation value straight to the nav callback, unchanged.
 */
package cat.xoriguer.lectura.pantalles

internal fun navegaPagines(
    nav: (NavPagines) -> Unit,
    nv: NavPagines
) {
    nav(nv)
}
