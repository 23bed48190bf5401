package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.TipusBloc
import cat.xoriguer.lectura.formats.Guionat

/**
 * Tot el que cal per llegir un capítol amb un [Ajustos]: dos estils de paràgraf (primer
 * paràgraf i continuació) per a poder fer el sagnat, l'estil de títols i subtítols,
 * i el guionat de cada paràgraf.
 */
class EstilsPagina(a: Ajustos, familia: FontFamily, private val color: Color, val idioma: String = "ca") {
    /**
     * Hyphenation is on only when the settings ask for both hyphenation and justified text, the
     * language is ca or es, and the platform is Android.
     */
    val guiona = a.guionat && a.justificat &&
        (idioma == "ca" || idioma == "es") && Plataforma.nom == "Android"

    /**
     * Paragraph style without a first-line indent. The locale is set only when hyphenating, so
     * Hyphens.Auto has a language to follow.
     */
    private val continua = TextStyle(
        color = color,
        fontSize = a.mida.sp,
        fontFamily = familia,
        textAlign = if (a.justificat) TextAlign.Justify else TextAlign.Start,
        lineHeight = a.interlineat.em,
        hyphens = if (guiona) Hyphens.Auto else Hyphens.None,
        localeList = if (guiona) LocaleList(idioma) else null,
    )
    val paragraf = if (a.sagnat) {
        // The indent scales with font size: mida 16 gives 22.4 sp.
        continua.copy(textIndent = TextIndent(firstLine = (a.mida * 1.4f).sp))
    } else continua
    val titol = TextStyle(color = color, fontSize = (a.mida * 1.35f).sp,
        fontWeight = FontWeight.Bold, fontFamily = familia,
        textAlign = TextAlign.Center, lineHeight = 1.25.em)
    val subtitol = TextStyle(color = color, fontSize = (a.mida * 1.12f).sp,
        fontWeight = FontWeight.SemiBold, fontFamily = familia, lineHeight = 1.3.em)

    // A pantalla tots els paràgrafs porten marge; el sagnat només a la primera línia de
    // cada paràgraf.
    val espaiParagraf = (a.mida * (if (a.sagnat) 0.12f else 0.55f)).dp

    fun estil(t: TipusBloc, inici: Boolean = true): TextStyle = when (t) {
        TipusBloc.TITOL -> titol
        TipusBloc.SUBTITOL -> subtitol
        // A paragraph block with inici false gets the unindented style.
        TipusBloc.PARAGRAF -> if (inici) paragraf else continua
    }

    /** Guionat dels paràgrafs quan cal guionar; null altrament. */
    fun guionat(t: TipusBloc, text: String): Guionat? {
        // Titles, subtitles and text that is not hyphenated get null.
        if (!guiona || t != TipusBloc.PARAGRAF) return null
        return Guionat.de(text, idioma)
    }

    /** Espai abans del bloc segons el tipus de bloc i si és el primer de la pàgina. */
    fun abans(t: TipusBloc, primer: Boolean): Dp = when (t) {
        // A title at the top of the page gets 24 dp instead of 32 dp, and a subtitle there gets
        // none.
        TipusBloc.TITOL -> if (primer) 24.dp else 32.dp
        TipusBloc.SUBTITOL -> if (primer) 0.dp else 18.dp
        TipusBloc.PARAGRAF -> 0.dp
    }

    fun despres(t: TipusBloc): Dp = when (t) {
        TipusBloc.TITOL -> 16.dp
        TipusBloc.SUBTITOL -> 8.dp
        TipusBloc.PARAGRAF -> espaiParagraf
    }
}
