/*
 * Lists the four ways the library can be shown. Each pairs the label the user sees with a Material
 * icon, and entries keeps this declaration order.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.ViewHeadline
import androidx.compose.ui.graphics.vector.ImageVector

/** Maneres de mostrar la biblioteca; [nom] és el nom visible. */
enum class Vista(val nom: String, val icona: ImageVector) {
    QUADRICULA("Quadrícula", Icons.Default.GridView),
    MINIATURES("Miniatures", Icons.Default.Apps),
    /**
     * The list mode is labelled "Llista" and uses the auto-mirrored icon, which flips in
     * right-to-left layouts.
     */
    COMPLETA("Llista", Icons.AutoMirrored.Filled.ViewList),
    BREU("Llista breu", Icons.Default.ViewHeadline),
}
