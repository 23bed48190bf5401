/*
 * Keeps the reader screen's icons and list-item content as lambdas stored in one object, so each
 * use passes the same function instead of building a new one. The icon lambdas take no receiver.
 * The three item lambdas take a LazyItemScope receiver, which matches the content slot of a lazy
 * list item. Toolbar icons use Xoriguer.crema, the stop and edit icons use the muted Xoriguer.mut,
 * and the bookmark uses Xoriguer.taronja.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import cat.xoriguer.lectura.tema.Xoriguer

object LectorPantallaLambdas {
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Enrere", tint = Xoriguer.crema) }
    internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, "Cerca dins del llibre", tint = Xoriguer.crema) }
    internal val gridIcon: @Composable () -> Unit = { Icon(Icons.Default.GridView, "Miniatures de les pàgines", tint = Xoriguer.crema) }
    internal val listIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.List, "Índex, marcadors i cites", tint = Xoriguer.crema) }
    internal val textFieldsIcon: @Composable () -> Unit ={ Icon(Icons.Default.TextFields, "Ajustos de lectura", tint = Xoriguer.crema) }
    internal val skipPreviousIcon: @Composable () -> Unit = { Icon(Icons.Default.SkipPrevious, "Paràgraf anterior", tint = Xoriguer.crema)}
    internal val skipNextIcon: @Composable () -> Unit = { Icon(Icons.Default.SkipNext, "Paràgraf següent", tint = Xoriguer.crema)}
    /**
     * Reuses the Close glyph with a muted tint, which sets stop apart from the cream toolbar
     * actions.
     */
    internal val stopIcon: @Composable () -> Unit = { Icon(Icons.Default.Close, "Atura", tint = Xoriguer.mut) }
    /**
     * Empty-state row for the chapter list. Because it needs a LazyItemScope receiver, it can only
     * be invoked inside a lazy list item block.
     */
    internal val emptyChaptersItem: @Composable LazyItemScope.() -> Unit = { Buidet("Aquest llibre no té capítols.")}
    internal val bookmarkIcon: @Composable () -> Unit = { Icon(Icons.Default.Bookmark, "Treu", tint = Xoriguer.taronja)}
    internal val emptyHighlightItem: @Composable LazyItemScope.() -> Unit = { Buidet("Toca el marcador de dalt per guardar on ets.")}
    /**
     * Hint row that passes one fixed message to Buidet, written over several lines only because of
     * its length.
     */
    internal val highlightHintItem: @Composable LazyItemScope.() -> Unit = {
        Buidet(
            "Mantén premut un paràgraf per ressaltar-lo o afegir-hi una nota."
        )
    }
    internal val editIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, "Edita", tint = Xoriguer.mut) }
}
