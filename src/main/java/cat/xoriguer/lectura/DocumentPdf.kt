package cat.xoriguer.lectura

import androidx.compose.ui.graphics.ImageBitmap

/** Un PDF descodificat: recompte de pàgines i render per pàgina. */
interface DocumentPdf {
    val pagines: Int
    /**
     * Suspends, so it must be called from a coroutine.
     */
    suspend fun pagina(index: Int, ample: Int): ImageBitmap?
    fun tanca()
}
