package cat.xoriguer.lectura

import androidx.compose.foundation.ComposeFoundationFlags
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.ui.Modifier

/** Afegeix al menú contextual del text una opció [etiqueta] que tanca el menú i executa [accio]. */
fun Modifier.opcioMenuText(etiqueta: String, accio: () -> Unit): Modifier =
    appendTextContextMenuComponents {
        separator()
        // The key is "opcio-" plus the label, so "Copia" gives "opcio-Copia".
        item(
            key = "opcio-$etiqueta",
            label = etiqueta,
        ) {
            // The menu closes before the action runs.
            close()
            accio()
        }
    }

@OptIn(ExperimentalFoundationApi::class)
fun activaMenuText() {
    // Activa el menú contextual de text nou, on es mostren les opcions d'opcioMenuText.
    ComposeFoundationFlags.isNewContextMenuEnabled = true
}
