/*
 * When the text view's effect is disposed, calls nav with null to clear page navigation.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult

internal class TextNavDisposable(
    private val nav: (NavPagines?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        nav(null)
    }
}
