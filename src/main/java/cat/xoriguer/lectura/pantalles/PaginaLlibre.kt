/*
 * Producer for produceState that renders page i of the document at the given width and publishes
 * the bitmap as the state value.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

import cat.xoriguer.lectura.DocumentPdf

internal class PaginaLlibre(
    private val doc: DocumentPdf,
    private val i: Int,
    private val ample: Int
): suspend (ProduceStateScope<ImageBitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = doc.pagina(i, ample)
    }
}
