package cat.xoriguer.lectura.tema

import androidx.compose.ui.graphics.Color

/** La paleta de color de l'aplicació. */
object Xoriguer {
    val taronja = Color(0xFFF7931E)
    val taronjaFosc = Color(0xFFC86F0E)
    val crema = Color(0xFFFAF4E8)
    val fons = Color(0xFF0B0A09)
    /**
     * capcalera is pure black, darker than fons, and has no role in the Material scheme.
     */
    val capcalera = Color(0xFF000000)
    val ui = Color(0xFF2B2622)
    val ui2 = Color(0xFF3A322B)
    val ui3 = Color(0xFF4A4037)
    val txt = Color(0xFFF3ECE2)
    val mut = Color(0xFFB9AC9C)

    /** Títol d'un llibre ja llegit: més apagat que [mut]. */
    val mutLlegit = Color(0xFF7D7368)
    /** Icona de la biblioteca buida. */
    val bordeu = Color(0xFFA4424C)
}
