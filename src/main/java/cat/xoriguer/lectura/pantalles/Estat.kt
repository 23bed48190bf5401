package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Contingut

/**
 * Estat d'un llibre (carregant, contingut, error).
 */
sealed interface Estat {
    /**
     * Contingut text d'un llibre carregat.
     */
    data class Text(val c: Contingut, val idioma: String) : Estat

    /**
     * Llibre com a document pdf.
     */
    data class Pdf(val doc: DocumentPdf) : Estat

    /**
     * Error en la càrrega del contingut.
     */
    data class Error(val missatge: String) : Estat

    /**
     * Estat inicial, esperant contingut.
     */
    data object Carregant : Estat
}
