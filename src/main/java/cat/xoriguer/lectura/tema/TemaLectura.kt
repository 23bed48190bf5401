package cat.xoriguer.lectura.tema

import androidx.compose.ui.graphics.Color

/** Temes de color de les pàgines del llibre. */
enum class TemaLectura(val nom: String, val fons: Color, val text: Color, val suau: Color) {
    /**
     * The NIT and GRIS backgrounds are the app's Xoriguer.fons and Xoriguer.ui.
     */
    NIT("Nit", Xoriguer.fons, Color(0xFFE6DCCD), Color(0xFF8A7F72)),
    SEPIA("Sèpia", Color(0xFFF4ECD8), Color(0xFF3B2E1F), Color(0xFF8C7A62)),
    DIA("Dia", Color(0xFFFFFDF8), Color(0xFF1C1A17), Color(0xFF7A746B)),
    GRIS("Gris", Xoriguer.ui, Color(0xFFDAD2C6), Color(0xFF9A8E80)),
}
