/*
 * Defines the free-books screen's icons and text labels as @Composable lambdas stored in vals of
 * one object, so each lambda is built once and then handed by reference to other composables'
 * content slots. A RowScope receiver limits a lambda to row-shaped slots such as button content,
 * and LazyItemScope limits it to lazy-list items. Receiver-less lambdas fit any plain slot.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Lambdes `@Composable` sense captures de la pantalla de llibres gratuïts, creades una sola vegada
 * i reutilitzades a cada recomposició.
 */
internal object ComposableSingletonsGratuitsPantalla {
    /**
     * A non-null contentDescription lets accessibility services announce this icon.
     */
    internal val iconaEnrere: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Enrere", tint = Xoriguer.crema)
    }

    internal val textCatalegOpds: @Composable () -> Unit = {
        Text(text = "Catàleg OPDS", fontSize = 13.sp)
    }

    /**
     * A null contentDescription makes the icon decorative. Its size is fixed at 18 dp instead of
     * the Icon default.
     */
    internal val iconaAfegeix: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    }

    internal val iconaCerca: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The RowScope receiver means this only compiles where row content is expected.
     */
    internal val textCerca: @Composable RowScope.() -> Unit = {
        Text(text = "Cerca", fontWeight = FontWeight.Bold)
    }

    /**
     * Runs inside a lazy-list item, with padding on all sides.
     */
    internal val senseResultats: @Composable LazyItemScope.() -> Unit = {
        Text(text = "No s'ha trobat res. Prova amb una altra paraula.", modifier = Modifier.padding(8.dp), color = Xoriguer.mut)
    }

    internal val textCarregaMes: @Composable RowScope.() -> Unit = {
        Text(text = "Carrega'n més", color = Xoriguer.crema)
    }

    /**
     * Plataforma.carpetaBaixades() is called each time this item composes, so the shown folder is
     * read then and not fixed when the object is created.
     */
    internal val avisDominiPublic: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Només hi ha fonts de llibres de domini públic o amb llicència lliure. Els llibres es desen a «${Plataforma.carpetaBaixades()}».", modifier = Modifier.padding(top = 12.dp), color = Xoriguer.mut, fontSize = 11.sp)
    }

    internal val textTreuCataleg: @Composable RowScope.() -> Unit = {
        Text(text = "Treu aquest catàleg", color = Xoriguer.mut)
    }

    internal val textLlegeix: @Composable RowScope.() -> Unit = {
        Text(text = "Llegeix")
    }

    /**
     * Shares the taronja tint with textAfegeix.
     */
    internal val iconaBaixa: @Composable () -> Unit = {
        Icon(Icons.Default.Download, contentDescription = "Baixa", tint = Xoriguer.taronja)
    }

    internal val textAfegeix: @Composable RowScope.() -> Unit = {
        Text(text = "Afegeix", color = Xoriguer.taronja)
    }

    internal val textCancella: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel·la", color = Xoriguer.mut)
    }

    internal val titolAfegeixCataleg: @Composable () -> Unit = {
        Text(text = "Afegeix un catàleg OPDS")
    }

    /**
     * Plain () -> Unit with no receiver, so it fits slots that take no scope, such as a text field
     * label.
     */
    internal val etiquetaNom: @Composable () -> Unit = {
        Text(text = "Nom")
    }

    internal val etiquetaAdreca: @Composable () -> Unit = {
        Text(text = "Adreça")
    }
}
