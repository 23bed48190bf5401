/*
 * Tests the reader's tools on a generated 30-block text book: highlighting, bookmarks, the index
 * panel, in-book search, reading aloud and the rules of annotations. prepara writes Llibre.txt,
 * scans it, saves Ajustos with guionat and pagines off, opens LectorPantalla and waits until
 * paragraph 1 is shown, so every test starts inside the book. controls taps the screen centre
 * before a test reaches the toolbar buttons, and editaCita finds the edit button of a quote card
 * in the index panel.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Mostres
import cat.xoriguer.lectura.dades.Anotacio
import cat.xoriguer.lectura.dades.Anotacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.ControlVeu
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.toca
import cat.xoriguer.lectura.veuIniciada
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EinesLectorTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves
    private lateinit var bib: Biblioteca

    @Before fun prepara() {
        servidor = ServidorProves().activa()
        Mostres.posa(servidor)
        // Blocks 0, 10 and 20 are the headings Capítol 1 to 3 and the rest are paragraphs, so
        // block i is paragraph i; for example Capítol 3 starts at block 20 and its first paragraph
        // is 21.
        Mostres.txt("Llibre.txt", (0 until 30).joinToString("\n\n") { i ->
            if (i % 10 == 0) "Capítol ${i / 10 + 1}" else "Paràgraf $i del llibre, amb la paraula clau$i."
        })
        bib = Biblioteca()
        runBlocking { bib.escaneja() }
        Ajustos(guionat = false, pagines = false).desa()
        app.mostra { LectorPantalla(bib.llibres.first { it.nomFitxer == "Llibre.txt" }, bib) { } }
        app.espera("Paràgraf 1 del llibre")
    }

    @After fun tanca() = servidor.close()

    /** El llapis de la targeta de la cita, dins la llista del panell d'índex. */
    private fun editaCita() = app.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnyAncestor(hasScrollToIndexAction()))

    private fun controls() = app.onRoot().performTouchInput { click(center) }

    @Test fun ressaltarUnParagraf() {
        app.onNodeWithText("Paràgraf 2 del llibre", substring = true).performTouchInput { longClick() }
        app.espera("Selecciona el tros que vols guardar")
        app.onNodeWithText("Ressalta").toca()
        val cita = bib.anotacions.totes.single()
        // The highlight is stored as a quote on block 2, the paragraph that was pressed.
        assertEquals(TipusAnotacio.CITA to 2, cita.tipus to cita.bloc)
        assertEquals("Paràgraf 2 del llibre, amb la paraula clau2.", cita.text)
    }

    @Test fun marcadorIIndex() {
        controls()
        app.onNodeWithContentDescription("Marcador").toca()
        assertEquals(TipusAnotacio.MARCADOR, bib.anotacions.totes.single().tipus)
        // A second tap on the same button removes the bookmark, so the button toggles.
        app.onNodeWithContentDescription("Marcador").toca()
        assertTrue(bib.anotacions.totes.isEmpty())
        app.onNodeWithContentDescription("Índex, marcadors i cites").toca()
        app.onNodeWithText("Capítol 3").toca()
        // Choosing Capítol 3 jumps to block 20, so its first paragraph, 21, is shown.
        app.espera("Paràgraf 21 del llibre")
    }

    @Test fun editarIEsborrarUnaNotaDesDeLIndex() {
        val llibre = bib.llibres.first { it.nomFitxer == "Llibre.txt" }
        // Added before the index is opened so the Cites tab shows a count of 1.
        bib.anotacions.nova(llibre, TipusAnotacio.CITA, 5, 0, 9, "Paràgraf 5", ColorCita.GROC, "primera")
        controls()
        app.onNodeWithContentDescription("Índex, marcadors i cites").toca()
        app.onNodeWithText("Cites (1)").toca()
        editaCita().toca()
        app.onNode(hasSetTextAction() and hasText("primera")).performTextReplacement("segona")
        app.onNodeWithText("Desa").toca()
        assertEquals("segona", bib.anotacions.totes.single().nota)
        editaCita().toca()
        app.onNodeWithText("Esborra-la").toca()
        assertTrue(bib.anotacions.totes.isEmpty())
    }

    @Test fun cercarISaltar() {
        controls()
        app.onNodeWithContentDescription("Cerca dins del llibre").toca()
        app.onNode(hasSetTextAction()).performTextInput("clau27")
        app.espera("Capítol 3")
        app.onAllNodesWithText("clau27", substring = true).fetchSemanticsNodes()
        // The result row for clau27 also names its chapter, Capítol 3, since paragraph 27 comes
        // after block 20.
        app.onNode(hasText("clau27", substring = true) and hasText("Capítol 3", substring = true)).toca()
        app.espera("Paràgraf 27 del llibre")
    }

    @Test fun laVeuPassaAlBlocSeguentIEsPotAturar() {
        val tts = veuIniciada()
        // La veu és una per procés: la llista pot portar frases de proves anteriors.
        val abans = shadowOf(tts).spokenTextList.size
        app.onNodeWithText("Paràgraf 3 del llibre", substring = true).performTouchInput { longClick() }
        app.onNodeWithContentDescription("Llegeix des d'ací").toca()
        // El dispositiu diu cada frase i avisa quan l'acaba: la veu passa al bloc següent.
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shadowOf(tts).spokenTextList.size >= abans + 2 }
        assertEquals("Paràgraf 3 del llibre, amb la paraula clau3.", shadowOf(tts).spokenTextList[abans])
        assertEquals("Paràgraf 4 del llibre, amb la paraula clau4.", shadowOf(tts).spokenTextList[abans + 1])
        // Stopping runs on the UI thread, and afterwards ControlVeu.atura is null, so the stop
        // clears its own handle.
        app.runOnUiThread { ControlVeu.atura?.invoke() }
        app.waitForIdle()
        assertNull(ControlVeu.atura)
    }

    @Test fun reglesDeLesAnotacions() {
        // Una cita de diversos blocs es retalla a cada bloc.
        val a = Anotacio("x", "/l", "T", null, TipusAnotacio.CITA, 2, 5, 3, "t", "", ColorCita.GROC, 0L, 0f, blocFi = 4)
        // In the first block it runs from its start offset to the block length: 5 until 20.
        assertEquals(5 until 20, a.trosA(2, 20))
        // A middle block is covered whole, 0 until 10, while block 4 runs only to the end offset,
        // 0 until 3, and block 1 lies outside and gives null.
        assertEquals(0 until 10, a.trosA(3, 10))
        assertEquals(0 until 3, a.trosA(4, 10))
        assertNull(a.trosA(1, 10))
        // El fitxer guarda els tabuladors i els salts de línia de les notes.
        val amb = a.copy(nota = "una\tnota\namb \\ barra")
        // Writing the annotation as a line and reading it back must give an equal Anotacio.
        assertEquals(amb, Anotacions.deLinia(Anotacions.aLinia(amb)))
    }
}
