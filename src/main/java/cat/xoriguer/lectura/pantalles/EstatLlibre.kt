/*
 * Builds the screen state for one book when invoked. Paginated formats open as a document. Other
 * formats are read into text blocks, and their language is detected. Any exception becomes an
 * error state, with a default message when the exception carries none.
 */
package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.DocumentPdf
import cat.xoriguer.lectura.dades.Idioma
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.formats.Llegidors

internal class EstatLlibre(val llibre: Llibre) : suspend () -> Estat {
    override suspend fun invoke(): Estat = runCatching {
        if (llibre.format.paginat) {
            val document: DocumentPdf? = Llegidors.paginat(llibre.cami, llibre.format)
            // A null document gives an error whose text depends on whether the format is marked as
            // supported.
            if (document != null) Estat.Pdf(document) else Estat.Error(
                if (llibre.format.suportat) "No s'ha pogut obrir el fitxer"
                else Llegidors.missatgeNoSuportat(llibre.format),
            )
        } else {
            val contingut = Llegidors.contingut(llibre.cami, llibre.format)
            // Only the first 200 blocks, joined with spaces, are used for language detection.
            val mostra = contingut.blocs.take(200).joinToString(" ") { it.text }
            Estat.Text(contingut, Idioma.detecta(mostra))
        }
    }.getOrElse { Estat.Error(it.message ?: "Error en obrir el llibre") }
}
