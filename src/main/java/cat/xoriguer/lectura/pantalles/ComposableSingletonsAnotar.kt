/*
 * Holds fixed composable content blocks as values. Each is either a RowScope extension that fills
 * a button-style row or a plain slot lambda, so callers can pass the same instance on every
 * recomposition. The blocks draw Material icons and short Catalan labels tinted with Xoriguer
 * colours. None takes parameters.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.tema.Xoriguer

object ComposableSingletonsAnotar {
    /**
     * This label and the next share the crema colour and 13.sp size, and differ only in their
     * arrow and wording.
     */
    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2191 Afegeix el paràgraf anterior",
            color = Xoriguer.crema,
            fontSize = 13.sp,
        )
    }
    internal val lambda3: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u2193 Afegeix el següent",
            color = Xoriguer.crema,
            fontSize = 13.sp,
        )
    }
    internal val lambda4: @Composable () -> Unit = {
        Text(
            text = "Nota",
        )
    }
    /**
     * The icon has a null contentDescription, which leaves the "Nota" text as the row's readable
     * label. The 6.dp Spacer keeps the icon and the text apart.
     */
    internal val lambda5: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.EditNote, contentDescription = null, tint = Xoriguer.crema)
        Spacer(Modifier.width(6.dp))
        Text(text = "Nota", color = Xoriguer.crema)
    }
    /**
     * Icon-only slots like this one carry a contentDescription, so the button still has an
     * accessible name.
     */
    internal val lambda6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = "Copia",
            tint = Xoriguer.crema,
        )
    }
    internal val lambda7: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Headphones,
            contentDescription = "Llegeix en veu alta des d'aquí",
            tint = Xoriguer.crema,
        )
    }
    /**
     * Tinted mut rather than crema, which matches the "Esborra" text in lambda11.
     */
    internal val lambda8: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.DeleteOutline,
            contentDescription = "Esborra",
            tint = Xoriguer.mut,
        )
    }
    /**
     * Draws nothing. The bare Unit is only the lambda's result, so the row content stays empty.
     */
    internal val lambda9: @Composable RowScope.() -> Unit = {
        Unit
    }
    internal val lambda10: @Composable RowScope.() -> Unit = {
        Text(
            text = "Desa",
            color = Xoriguer.taronja,
        )
    }
    internal val lambda11: @Composable RowScope.() -> Unit = {
        Text(
            text = "Esborra",
            color = Xoriguer.mut,
        )
    }
    /**
     * Same content as lambda4, but held as a separate instance.
     */
    internal val lambda12: @Composable () -> Unit = {
        Text(
            text = "Nota",
        )
    }
}
