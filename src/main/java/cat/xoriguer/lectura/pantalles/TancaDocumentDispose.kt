/*
 * Effect cleanup that closes the document only when the state is a PDF.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.DisposableEffectResult

private class TancaDocumentDispose(val obert: Estat) : DisposableEffectResult {
    override fun dispose() { (obert as? Estat.Pdf)?.doc?.tanca() }
}
