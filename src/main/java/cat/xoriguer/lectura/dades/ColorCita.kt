package cat.xoriguer.lectura.dades

import androidx.compose.ui.graphics.Color

/**
 * Color d'una cita, amb el seu nom per a la UI i el color amb què
 * s'ombreja.
 */
enum class ColorCita(val nom: String, val color: Color) {
    /**
     * ARGB values with full opacity. Constant names are stored in the file, so renaming one makes
     * saved lines unreadable.
     */
    GROC("Groc", Color(0xFFFFD54F)),
    VERD("Verd", Color(0xFF81C784)),
    BLAU("Blau", Color(0xFF64B5F6)),
    ROSA("Rosa", Color(0xFFF48FB1)),
    TARONJA("Taronja", Color(0xFFF7931E)),
    LILA("Lila", Color(0xFFB39DDB)),
}
