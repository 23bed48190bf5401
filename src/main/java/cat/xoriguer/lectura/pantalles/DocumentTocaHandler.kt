package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Toc sobre el document: passa a [toca] la posició horitzontal del
 * toc relativa a tota l'amplada.
 */
internal class DocumentTocaHandler(private val toca: (Float) -> Unit) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Sends the tap as a fraction of the full width; x = 300 on a 1200 px width gives 0.25.
        detectTapGestures(
            onTap = { offset -> toca(offset.x / size.width) },
        )
    }
}
