package cat.xoriguer.lectura.formats

import cat.xoriguer.lectura.dades.Bloc
import cat.xoriguer.lectura.dades.Capitol
import cat.xoriguer.lectura.dades.Contingut
import kotlin.io.encoding.Base64

/**
 * FictionBook (.fb2): un XML que aquí es llegeix com a text amb expressions regulars.
 */
object Fb2 {

    fun metadades(xml: String): Metadades {
        // Les metadades del llibre són dins de <title-info>.
        val info = xml.substringAfter("<title-info>", "").substringBefore("</title-info>")
        // Nom i cognoms de l'autor, llegits només dins de l'element <author>.
        val autor = info.substringAfter("<author>", "").substringBefore("</author>")
        val nomComplet = listOf(Text.etiqueta(autor, "first-name"), Text.etiqueta(autor, "last-name"))
            .filterNotNull().joinToString(" ").ifBlank { null }
        // <sequence> és la col·lecció del llibre; se'n llegeix l'atribut name.
        val serie = Regex("""<sequence\b[^>]*>""").find(info)?.value?.let { Text.atribut(it, "name") }
        // The cover link has the form href="#id"; only the id after '#' is captured.
        val portada = Regex("""<coverpage>[\s\S]*?href="#([^"]+)"""").find(info)?.groupValues?.get(1)
        // The <binary> lies outside <title-info>, so it is searched in the whole xml. Whitespace
        // is stripped before decoding, and bad Base64 gives null.
        val imatge = portada?.let { id ->
            Regex("""<binary\b[^>]*id="${Regex.escape(id)}"[^>]*>([\s\S]*?)</binary>""")
                .find(xml)?.groupValues?.get(1)
                ?.let { runCatching { Base64.decode(it.filter { c -> !c.isWhitespace() }) }.getOrNull() }
        }
        return Metadades(Text.etiqueta(info, "book-title"), nomComplet, serie, imatge)
    }

    fun contingut(xml: String): Contingut {
        val blocs = mutableListOf<Bloc>()
        val titols = mutableListOf<Capitol>()
        // Each <body> is read in document order. The lazy match ends at the first </body>, and the
        // opening tag is re-added because the group excludes it.
        Regex("""<body\b[^>]*>([\s\S]*?)</body>""").findAll(xml).forEach { m ->
            Text.deHtml("<body>" + m.groupValues[1], blocs, titols)
        }
        return Contingut(blocs, titols)
    }
}
