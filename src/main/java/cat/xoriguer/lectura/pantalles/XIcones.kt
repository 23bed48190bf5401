/*
 * Gathers the Material icon vectors for the library header under short names, so screens refer to
 * this one shared object instead of choosing from the icon sets themselves.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort

/** Icones de la capçalera de la biblioteca. */
object XIcones {
    val Cerca = Icons.Default.Search
    /**
     * Icons.Filled and Icons.Default name the same set, so mixing the two spellings here gives
     * identical icons.
     */
    val Cites = Icons.Filled.FormatQuote
    val Gratuits = Icons.Default.CloudDownload
    val Ordenar = Icons.Filled.Sort
    val Refrescar = Icons.Filled.Refresh
    val Opcions = Icons.Default.MoreVert
}
