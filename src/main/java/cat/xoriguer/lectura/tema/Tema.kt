package cat.xoriguer.lectura.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark-only scheme: TemaXoriguer applies it whatever the system setting. Surface containers get
 * lighter from Ui to Ui3, and surfaceContainerLow is a literal that sits between Fons and Ui.
 */
private val esquema = darkColorScheme(
    primary = Xoriguer.Taronja,
    onPrimary = Xoriguer.Fons,
    primaryContainer = Xoriguer.TaronjaFosc,
    onPrimaryContainer = Xoriguer.Crema,
    secondary = Xoriguer.Crema,
    onSecondary = Xoriguer.Fons,
    background = Xoriguer.Fons,
    onBackground = Xoriguer.Txt,
    surface = Xoriguer.Fons,
    onSurface = Xoriguer.Txt,
    surfaceVariant = Xoriguer.Ui,
    onSurfaceVariant = Xoriguer.Mut,
    outline = Xoriguer.Ui3,
    outlineVariant = Xoriguer.Ui2,
    surfaceContainer = Xoriguer.Ui,
    surfaceContainerHigh = Xoriguer.Ui2,
    surfaceContainerHighest = Xoriguer.Ui3,
    surfaceContainerLow = Color(0xFF191613),
)

@Composable
fun TemaXoriguer(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = esquema, content = content)
}
