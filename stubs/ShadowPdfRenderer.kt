// Substitut de l'amfitrió: Robolectric no té cap renderitzador de PDF natiu, així que aquesta
// ombra d'android.graphics.pdf.PdfRenderer compta i dibuixa les pàgines amb Apache PDFBox.
// Es registra a src/test/resources/robolectric.properties.
package cat.xoriguer.lectura.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(entrada: ParcelFileDescriptor) {
        val bytes = FileInputStream(entrada.fileDescriptor).use { it.readBytes() }
        document = Loader.loadPDF(bytes)
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    /**
     * Unlike Android, which throws IllegalStateException while another page is still open, this
     * stub opens pages without that check.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Pàgina fora de límits: $index" }
        val constructor = PdfRenderer.Page::class.java.declaredConstructors
            .first { it.parameterTypes.size == 2 }
            .apply { isAccessible = true }
        return constructor.newInstance(real, index) as PdfRenderer.Page
    }

    @Implementation
    protected fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var pare: ShadowPdfRenderer
        private var index = 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            pare = Shadow.extract(renderer)
            this.index = index
        }

        private val mida get() = pare.document.getPage(index).mediaBox

        @Implementation protected fun getIndex(): Int = index
        @Implementation protected fun getWidth(): Int = mida.width.toInt()
        @Implementation protected fun getHeight(): Int = mida.height.toInt()

        // This stub ignores the clip, transform and mode and scales by bitmap width only, unlike
        // Android, which honours the clip and transform and rejects an invalid mode.
        @Implementation
        protected fun render(desti: Bitmap, retall: Rect?, transformacio: Matrix?, mode: Int) {
            val escala = desti.width / mida.width
            val imatge = PDFRenderer(pare.document).renderImage(index, escala)
            val ample = minOf(desti.width, imatge.width)
            val alt = minOf(desti.height, imatge.height)
            val pixels = imatge.getRGB(0, 0, ample, alt, null, 0, ample)
            desti.setPixels(pixels, 0, ample, 0, 0, ample, alt)
        }

        @Implementation protected fun close() {}
    }
}
