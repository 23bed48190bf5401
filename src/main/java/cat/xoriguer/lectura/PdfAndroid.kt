/*
 * Renders pages of an Android PdfRenderer into Compose bitmaps for DocumentPdf. Each render runs
 * on the IO dispatcher under one mutex, so pages open one at a time, and tanca closes the
 * renderer.
 */
package cat.xoriguer.lectura

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PdfAndroid(private val r: PdfRenderer) : DocumentPdf {
    private val mutex = Mutex()
    override val pagines: Int = r.pageCount

    override suspend fun pagina(index: Int, ample: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Any render failure becomes null.
            runCatching {
                r.openPage(index).use { pg ->
                    val bm = Bitmap.createBitmap(ample, (ample.toFloat() * pg.height / pg.width).toInt(), Bitmap.Config.ARGB_8888)
                    bm.eraseColor(Color.WHITE)
                    pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bm.asImageBitmap()
                }
            }.getOrNull()
        }
    }

    override fun tanca() { r.close() }
}
