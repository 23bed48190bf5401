/*
 * Holds two icon lambdas as single stored values, so every use passes the same function instance;
 * the back arrow is tinted Xoriguer.crema and the close icon the muted Xoriguer.mut.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cat.xoriguer.lectura.tema.Xoriguer

object EstadistiquesPantallaLambdas {
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Biblioteca", tint = Xoriguer.crema) }
    internal val closeIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Treu-lo dels acabats", tint = Xoriguer.mut) }
}
