/*
 * Renders one PDF page at the requested width and publishes the bitmap as the produced state's
 * value.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap

import cat.xoriguer.lectura.DocumentPdf

internal suspend fun ProduceStateScope<ImageBitmap?>.carregaImatge(
    doc: DocumentPdf,
    p: Int,
    ample: Int
) {
    value = doc.pagina(p, ample)
}
