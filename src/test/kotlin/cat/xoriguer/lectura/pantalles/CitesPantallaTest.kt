/*
 * Checks the quotes screen, which lists the annotations held by Biblioteca.anotacions across
 * books, with filter chips, orderings, editing and an empty state. prepara creates three
 * annotations on two Llibre values: a green quote on Tirant, a yellow quote with a note on Canigó
 * and a bookmark on Canigó. The short sleeps between them keep their creation order distinct,
 * which the recency checks rely on. The screen's open callback stores tapped annotations in oberts
 * and its back callback sets enrere.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Format
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.toca
import cat.xoriguer.lectura.xip
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CitesPantallaTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var bib: Biblioteca
    private val oberts = mutableListOf<Anotacio>()
    private var enrere = false
    /**
     * Paths under /l are only used as annotation sources and are compared against the opened
     * annotation's path; the screen is not expected to read them.
     */
    private val canigo = Llibre("/l/Canigo.epub", "Canigo.epub", Format.EPUB, 1, 1, "Canigó", "Verdaguer")
    private val tirant = Llibre("/l/Tirant.epub", "Tirant.epub", Format.EPUB, 1, 1, "Tirant lo Blanc", "Martorell")

    @Before fun prepara() {
        bib = Biblioteca()
        val a = bib.anotacions
        a.nova(tirant, TipusAnotacio.CITA, 4, 0, 10, "Cita de Tirant", ColorCita.VERD)
        Thread.sleep(2)
        a.nova(canigo, TipusAnotacio.CITA, 2, 0, 8, "Cita amb nota", ColorCita.GROC, "una nota")
        Thread.sleep(2)
        a.nova(canigo, TipusAnotacio.MARCADOR, 7, 0, 0, "Marcador del Canigó")
    }

    private fun mostra() = app.mostra { CitesPantalla(bib, { oberts += it }, { enrere = true }) }
    /**
     * Counts nodes containing «, the mark quotes are shown with; the bookmark shows its text
     * without it, so the count is 0 when only bookmarks are listed.
     */
    private fun textos() = app.onAllNodesWithText("«", substring = true).fetchSemanticsNodes().size

    @Test fun mostraLesCitesDeDosLlibresIObreLaTocada() {
        mostra()
        app.onNodeWithText("«Cita de Tirant»").assertExists()
        app.onNodeWithText("«Cita amb nota»").assertExists()
        app.onNodeWithText("«Cita de Tirant»").toca()
        // The tapped annotation is handed over with its book path and block, here Tirant at block
        // 4.
        assertEquals("/l/Tirant.epub" to 4, oberts.single().let { it.cami to it.bloc })
    }

    @Test fun filtres() {
        mostra()
        // Cites keeps quotes without a note and Notes keeps those with one, so each chip hides the
        // other quote.
        app.xip("Cites").toca()
        app.onNodeWithText("«Cita de Tirant»").assertExists()
        app.onNodeWithText("«Cita amb nota»").assertDoesNotExist()
        app.xip("Notes").toca()
        app.onNodeWithText("«Cita amb nota»").assertExists()
        app.onNodeWithText("«Cita de Tirant»").assertDoesNotExist()
        app.xip("Marcadors").toca()
        app.onNodeWithText("Marcador del Canigó").assertExists()
        assertEquals(0, textos())
    }

    @Test fun ordres() {
        mostra()
        // Més recents: el marcador, la nota, la cita de Tirant.
        fun ordre() = app.onAllNodesWithText("Cita", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
            .filter { it.startsWith("«") }
        assertEquals(listOf("«Cita amb nota»", "«Cita de Tirant»"), ordre().map { it.substringBefore(",") })
        app.xip("Per llibre").toca()
        app.onNodeWithText("CANIGÓ").assertExists()
        app.onNodeWithText("TIRANT LO BLANC").assertExists()
        app.xip("Per color").toca()
        // With these two colours the colour order gives the same sequence as recency: the yellow
        // quote before the green one.
        assertEquals(listOf("«Cita amb nota»", "«Cita de Tirant»"), ordre().map { it.substringBefore(",") })
    }

    @Test fun editarIEsborrarArribenAlFitxer() {
        mostra()
        // Cards are listed newest first (bookmark, note, Tirant quote), so index 1 is the quote
        // whose note is una nota.
        app.onAllNodesWithContentDescription("Edita")[1].toca()
        app.onNode(hasSetTextAction() and hasText("una nota")).performTextReplacement("nota nova")
        app.onNodeWithText("Desa").toca()
        // The annotations are read back from anotacions.tsv in the app files folder, so edits must
        // reach the file and not only memory.
        val fitxer = File(app.activity.filesDir, "anotacions.tsv")
        assertTrue(fitxer.readText().contains("nota nova"))
        // Index 0 is the bookmark, the newest annotation.
        app.onAllNodesWithContentDescription("Edita")[0].toca()
        app.onNodeWithText("Esborra-la").toca()
        assertFalse(fitxer.readText().contains("Marcador del Canigó"))
        // Two of the three annotations are left.
        assertEquals(2, bib.anotacions.totes.size)
    }

    @Test fun senseCitesHoDiu() {
        // Walks over a copy, so the deletions do not change the list being iterated.
        bib.anotacions.totes.toList().forEach { bib.anotacions.esborra(it) }
        mostra()
        app.onNodeWithText("Encara no hi ha cap cita ni nota", substring = true).assertExists()
    }
}
