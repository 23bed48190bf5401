/*
 * Producer that renders page i with a fixed 220 as the width argument and sets the result as the
 * produced state.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

import cat.xoriguer.lectura.DocumentPdf

internal class PaginaMiniatura(
    private val doc: DocumentPdf,
    private val i: Int
): suspend (ProduceStateScope<ImageBitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        scope.value = doc.pagina(i, 220)
    }
}
