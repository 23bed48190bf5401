package cat.xoriguer.lectura.tema

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Dark-only scheme: TemaXoriguer applies it whatever the system setting. Surface containers get
 * lighter from ui to ui3, and surfaceContainerLow is a literal that sits between fons and ui.
 */
private val esquema = darkColorScheme(
    primary = Xoriguer.taronja,
    onPrimary = Xoriguer.fons,
    primaryContainer = Xoriguer.taronjaFosc,
    onPrimaryContainer = Xoriguer.crema,
    secondary = Xoriguer.crema,
    onSecondary = Xoriguer.fons,
    background = Xoriguer.fons,
    onBackground = Xoriguer.txt,
    surface = Xoriguer.fons,
    onSurface = Xoriguer.txt,
    surfaceVariant = Xoriguer.ui,
    onSurfaceVariant = Xoriguer.mut,
    outline = Xoriguer.ui3,
    outlineVariant = Xoriguer.ui2,
    surfaceContainer = Xoriguer.ui,
    surfaceContainerHigh = Xoriguer.ui2,
    surfaceContainerHighest = Xoriguer.ui3,
    surfaceContainerLow = Color(0xFF191613),
)

@Composable
fun TemaXoriguer(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = esquema, content = content)
}
