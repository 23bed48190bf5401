/*
 * Holds fixed composable lambdas, each drawing one icon or one text label, as vals of one object,
 * so every caller reuses the same instance created once when the object initializes. The library
 * screen passes them in as slot content, and each lambda's receiver type (plain, BoxScope,
 * RowScope, LazyItemScope or LazyGridItemScope) decides which slot it fits. Most icons use the
 * crema tint, while iconaOpcions and iconaTreu use mut.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cat.xoriguer.lectura.tema.Xoriguer

// Shared composable lambdas used by the library screen.
internal object ComposableSingletonsBibliotecaPantalla {
    internal val iconaCerca: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = "Cerca", tint = Xoriguer.crema)
    }
    /**
     * The BoxScope receiver means this fits only slots whose content runs inside a Box, unlike the
     * plain icon lambdas.
     */
    internal val iconaCites: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.FormatQuote, contentDescription = "Cites i notes",
            tint = Xoriguer.crema
        )
    }
    internal val iconaGratuits: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CloudDownload, contentDescription = "Llibres gratu\u00efts",
            tint = Xoriguer.crema
        )
    }
    internal val indicacioCerca: @Composable () -> Unit = {
        Text("T\u00edtol, autor o s\u00e8rie")
    }
    /**
     * Same glyph as iconaCerca, but with a null description, so accessibility services skip it,
     * and no tint, so it takes the surrounding content color.
     */
    internal val iconaCercaDecorativa: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }
    internal val iconaOrdena: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Sort, contentDescription = "Ordena", tint = Xoriguer.crema)
    }
    internal val iconaMesOpcions: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "M\u00e9s opcions", tint =
                Xoriguer.crema)
    }
    internal val iconaTornaACercar: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Torna a cercar", tint = Xoriguer.crema)
    }
    internal val iconaOpcions: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Opcions", tint = Xoriguer.mut)
    }
    /**
     * Grid and list items need differently scoped content lambdas, so the same Seccio title exists
     * in both forms.
     */
    internal val seccioBibliotecaGraella: @Composable LazyGridItemScope.() -> Unit = {
        Seccio("Biblioteca")
    }
    internal val seccioBibliotecaLlista: @Composable LazyItemScope.() -> Unit = {
        Seccio("Biblioteca")
    }
    /**
     * Taronja colour sets this label apart from the crema of textAfegeixCarpeta, which fits the
     * same RowScope slots.
     */
    internal val textFet: @Composable RowScope.() -> Unit = {
        Text(text = "Fet", color = Xoriguer.taronja)
    }
    internal val textAfegeixCarpeta: @Composable RowScope.() -> Unit = {
        Text(text = "Afegeix carpeta", color = Xoriguer.crema)
    }
    internal val titolCarpetes: @Composable () -> Unit = {
        Text("Carpetes amb llibres")
    }
    internal val iconaTreu: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Close, contentDescription = "Treu", tint = Xoriguer.mut)
    }
}
