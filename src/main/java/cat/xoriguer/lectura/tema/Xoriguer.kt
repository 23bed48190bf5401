package cat.xoriguer.lectura.tema

import androidx.compose.ui.graphics.Color

/** La paleta de color de l'aplicació. */
object Xoriguer {
    val Taronja = Color(0xFFF7931E)
    val TaronjaFosc = Color(0xFFC86F0E)
    val Crema = Color(0xFFFAF4E8)
    val Fons = Color(0xFF0B0A09)
    /**
     * Capcalera is pure black, darker than Fons, and has no role in the Material scheme.
     */
    val Capcalera = Color(0xFF000000)
    val Ui = Color(0xFF2B2622)
    val Ui2 = Color(0xFF3A322B)
    val Ui3 = Color(0xFF4A4037)
    val Txt = Color(0xFFF3ECE2)
    val Mut = Color(0xFFB9AC9C)
}
