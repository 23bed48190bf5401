/*
 * Maps a file name to a known book format, where each entry carries its extensions, a display
 * label, whether it can be read and whether it is paged. Lookup takes the lowercased text after
 * the last dot and returns the first entry listing it, or null.
 */
package cat.xoriguer.lectura.dades

/** Formats que reconeix l'app ([suportat] = es pot llegir). */
enum class Format(val extensions: List<String>, val etiqueta: String, val suportat: Boolean, val paginat: Boolean = false) {
    EPUB(listOf("epub"), "EPUB", true),
    PDF(listOf("pdf"), "PDF", true, paginat = true),
    MOBI(listOf("mobi", "azw", "azw3", "prc"), "Kindle", true),
    FB2(listOf("fb2"), "FB2", true),
    DOCX(listOf("docx"), "Word", true),
    ODT(listOf("odt"), "ODT", true),
    RTF(listOf("rtf"), "RTF", true),
    TXT(listOf("txt"), "TXT", true),
    CBZ(listOf("cbz"), "Còmic", true, paginat = true),
    CBR(listOf("cbr"), "CBR", true, paginat = true),
    DJVU(listOf("djvu", "djv"), "DJVU", false, paginat = true),
    DOC(listOf("doc"), "DOC", false),
    CHM(listOf("chm"), "CHM", false),
    ;

    companion object {
        fun perNom(nom: String): Format? {
            // A name with no dot yields an empty extension, which no entry lists, so the result is
            // null; "Llibre.EPUB" yields "epub" and returns EPUB.
            val ext = nom.substringAfterLast('.', "").lowercase()
            return entries.firstOrNull { ext in it.extensions }
        }
    }
}
