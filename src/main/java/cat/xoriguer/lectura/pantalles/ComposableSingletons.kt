/*
 * Holds fixed pieces of composable UI, each an icon or a short Catalan label, as values built once
 * and shared, so a caller that passes one gets the same lambda instance on every recomposition.
 * Lambdas typed RowScope.() -> Unit can only run inside a Row scope, which is the receiver given
 * to content slots such as those of Material 3 buttons. The plain () -> Unit ones suit slots with
 * no receiver, such as icons, titles and placeholders. Colours come from the Xoriguer theme
 * object, and no lambda takes parameters.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cat.xoriguer.lectura.tema.Xoriguer

/**
 * Groups holders of shared content. Gestio's fields are built once, when that nested object is
 * first accessed, and then kept for the rest of the process.
 */
internal object ComposableSingletons {
    // Not named GestioKt: the Compose compiler generates ComposableSingletons$GestioKt for Gestio.kt.
    object Gestio {
        /**
         * Three children placed in sequence by the enclosing Row: the book icon, an 8 dp
         * horizontal gap from Modifier.width, then the bold label. The icon's null
         * contentDescription leaves it out of accessibility, so the text alone names the control.
         */
        internal val lambda1:
            @Composable
            (RowScope.() -> Unit) = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = null,
                )
                Spacer(Modifier.width(8.dp))
                Text("Llegeix", fontWeight = FontWeight.Bold)
            }

        /**
         * Small 16 dp check icon. Its null contentDescription marks it as decorative, so screen
         * readers skip it.
         */
        internal val lambda2:
            @Composable
            (() -> Unit) = {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }

        internal val lambda3:
            @Composable
            (() -> Unit) = {
                Text("Nova col·lecció")
            }

        /**
         * Same decorative 16 dp form as lambda2, showing the Add icon instead.
         */
        internal val lambda4:
            @Composable
            (() -> Unit) = {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
            }

        /**
         * The confirm and cancel labels differ only in colour: taronja for the confirming action
         * and mut for cancelling.
         */
        internal val lambda5:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Desa",
                    color = Xoriguer.taronja,
                )
            }

        internal val lambda6:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Cancel·la",
                    color = Xoriguer.mut,
                )
            }

        internal val lambda7:
            @Composable
            (() -> Unit) = {
                Text("Canvia el nom")
            }

        internal val lambda8:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Crea",
                    color = Xoriguer.taronja,
                )
            }

        internal val lambda9:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Cancel·la",
                    color = Xoriguer.mut,
                )
            }

        /**
         * Has the same text as lambda3 but is a separate instance, so the two are distinct objects
         * despite equal content.
         */
        internal val lambda10:
            @Composable
            (() -> Unit) = {
                Text("Nova col·lecció")
            }

        /**
         * Sample collection names as hint text, with no receiver, which matches the shape of a
         * Material 3 text field's placeholder slot.
         */
        internal val lambda11:
            @Composable
            (() -> Unit) = {
                Text("p. ex. Per llegir, Clàssics…")
            }

        internal val lambda12:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Esborra",
                    color = Xoriguer.taronja,
                )
            }

        /**
         * Uses crema rather than mut, unlike the other Cancel·la labels, so this cancel label
         * takes the theme's cream colour.
         */
        internal val lambda13:
            @Composable
            (RowScope.() -> Unit) = {
                Text(
                    text = "Cancel·la",
                    color = Xoriguer.crema,
                )
            }

        internal val lambda14:
            @Composable
            (() -> Unit) = {
                Text("Esborrar el fitxer?")
            }

        /**
         * Unlike the decorative icons above, these three carry a contentDescription, which is the
         * only name screen readers get when an icon is shown without text.
         */
        internal val lambda15:
            @Composable
            (() -> Unit) = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Biblioteca",
                    tint = Xoriguer.crema,
                )
            }

        internal val lambda16:
            @Composable
            (() -> Unit) = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.MenuBook,
                    contentDescription = "Obre",
                    tint = Xoriguer.crema,
                )
            }

        internal val lambda17:
            @Composable
            (() -> Unit) = {
                Icon(
                    imageVector = Icons.Default.DeleteOutline,
                    contentDescription = "Esborra",
                    tint = Xoriguer.mut,
                )
            }

        /**
         * These three labels take the Row receiver like the other action texts. Taronja marks the
         * sync action, crema the folder choice, and mut the disabling one.
         */
        internal val lambda18:
            @Composable
            (RowScope.() -> Unit) = {
                Text(text = "Sincronitza ara", color = Xoriguer.taronja)
            }

        internal val lambda19:
            @Composable
            (RowScope.() -> Unit) = {
                Text(text = "Tria carpeta", color = Xoriguer.crema)
            }

        internal val lambda20:
            @Composable
            (RowScope.() -> Unit) = {
                Text(text = "Desactiva", color = Xoriguer.mut)
            }

        /**
         * Title text with no receiver, the same shape as the other () -> Unit title labels.
         */
        internal val lambda21:
            @Composable
            (() -> Unit) = {
                Text(text = "Còpia i sincronització")
            }
    }
}
