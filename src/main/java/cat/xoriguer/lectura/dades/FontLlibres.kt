package cat.xoriguer.lectura.dades

/** Fonts en línia des d'on descarregar llibres. Predeterminades + afegir-ne altres per OPDS. */
sealed class FontLlibres(val nom: String, val descripcio: String) {
    /** Gutenberg, filtrant per idioma (null = tots). */
    class Gutenberg(val idioma: String?, nom: String, descripcio: String) : FontLlibres(nom, descripcio)
    /** Wikisource per a un idioma concret. */
    class Wikisource(val idioma: String, nom: String, descripcio: String, val suggeriments: List<String>) :
        FontLlibres(nom, descripcio)
    /** Catàleg OPDS d'un servidor: s'afegeix per URL. */
    class Opds(nom: String, val url: String) : FontLlibres(nom, url)

    companion object {
        /**
         * Only Wikisource and Gutenberg entries are listed here. The Gutenberg entry with a null
         * language covers every language and comes last. Each Wikisource entry carries its own
         * suggested author names for that language.
         */
        val predeterminades: List<FontLlibres> = listOf(
            Wikisource(
                "ca", "Viquitexts", "Clàssics en català de domini públic",
                listOf("Verdaguer", "Narcís Oller", "Víctor Català", "Joaquim Ruyra", "Àngel Guimerà", "Santiago Rusiñol", "Ramon Llull", "Ausiàs March"),
            ),
            Gutenberg("ca", "Gutenberg · català", "Project Gutenberg, llibres en català"),
            Gutenberg("es", "Gutenberg · castellà", "Project Gutenberg, llibres en castellà"),
            Wikisource(
                "es", "Wikisource · castellà", "Clàssics en castellà de domini públic",
                listOf("Cervantes", "Galdós", "Bécquer", "Lope de Vega", "Clarín", "Emilia Pardo Bazán"),
            ),
            Gutenberg("en", "Gutenberg · anglès", "Project Gutenberg, llibres en anglès"),
            Gutenberg(null, "Gutenberg · tots", "Més de 70.000 llibres en tots els idiomes"),
        )
    }
}
