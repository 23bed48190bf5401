/*
 * Drives the statistics screen and the duplicates screen under Robolectric, against a library
 * scanned once per test from the sample books. Each test either seeds the library's Estadistiques
 * directly or copies sample files, then renders a screen with app.mostra. It checks both what the
 * screen shows and the state the screen leaves behind. The screens take a callback for opening a
 * book, and the tests collect those books in oberts to see which book a tap opened.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Mostres
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.DiaLectura
import cat.xoriguer.lectura.dades.Estadistiques
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.toca
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EstadistiquesIDuplicatsTest {
    /**
     * Order 0 makes this the outer rule, so it is in place before the activity rule starts
     * MainActivity and stays in place until after it ends.
     */
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var bib: Biblioteca
    private val oberts = mutableListOf<Llibre>()

    @Before fun prepara() {
        // use closes the server as soon as Mostres.posa returns, which clears the lectura.servidor
        // property and stops the server.
        ServidorProves().use { s -> Mostres.posa(s) }
        bib = Biblioteca()
        // Scanning fills bib.llibres, which the llibre helper and every test read; first throws if
        // no scanned file has the given name.
        runBlocking { bib.escaneja() }
    }

    private fun llibre(nom: String) = bib.llibres.first { it.nomFitxer == nom }

    @Test fun estadistiquesDeLaLectura() {
        val e = bib.estadistiques
        val avui = Plataforma.diaLocal()
        e.dies[avui - 1] = DiaLectura(600, 3)
        // 25 × 60 = 1,500 seconds on Canigó is shown as 25 minutes, over the 20-minute goal on
        // screen, hence the goal-reached line.
        e.afegeixTemps(llibre("Canigo.epub").cami, 25 * 60)
        e.afegeixPagina()
        e.marcaAcabat(llibre("Moby_Dick.epub"))
        app.mostra { EstadistiquesPantalla(bib, { oberts += it }) { } }
        assertTrue(app.onAllNodesWithText("25").fetchSemanticsNodes().isNotEmpty())
        app.onNodeWithText(" de 20 min").assertExists()
        app.onNodeWithText("Objectiu complert ✓").assertExists()
        app.onNodeWithText("dies seguits").assertExists()
        app.onNodeWithText("4").assertExists()
        // onNode needs exactly one slider here, the daily goal in minutes; a fresh Estadistiques
        // reading 60 shows the change was saved, not just kept on screen.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(60f) }
        assertEquals(60, Estadistiques().objectiuMinuts)
        // Tapping a finished book hands it to the open callback, so oberts holds exactly that
        // book.
        app.onNodeWithText("Moby Dick").performScrollTo().toca()
        assertEquals("Moby_Dick.epub", oberts.single().nomFitxer)
        app.onNodeWithContentDescription("Treure de la llista").toca()
        assertFalse(e.estaAcabat(llibre("Moby_Dick.epub").cami))
        app.onNodeWithText("On has passat més estona").performScrollTo()
        app.onNodeWithText("Canigó").assertExists()
    }

    @Test fun senseLecturesHoDiu() {
        app.mostra { EstadistiquesPantalla(bib, { }) { } }
        app.onNodeWithText("Quan arribis al final d'un llibre", substring = true).performScrollTo()
        app.onNodeWithText("0 aquest any · 0 en total").assertExists()
    }

    @Test fun reglesDeLesEstadistiques() {
        val e = bib.estadistiques
        val avui = Plataforma.diaLocal()
        // Un dia sense lectura trenca la ratxa; avui, amb menys d'un minut, encara no compta.
        e.dies[avui] = DiaLectura(30)
        e.dies[avui - 1] = DiaLectura(60)
        e.dies[avui - 2] = DiaLectura(120)
        e.dies[avui - 4] = DiaLectura(600)
        // Worked: today's 30 seconds are under a minute and skipped, yesterday (60) and the day
        // before (120) count, and the empty third day ends the run before the 600 four days back,
        // giving 2.
        assertEquals(2, e.ratxa())
        // The goal is clamped to 5..240 minutes: 2 becomes 5 and 300 becomes 240.
        e.canviaObjectiu(2); assertEquals(5, e.objectiuMinuts)
        e.canviaObjectiu(300); assertEquals(240, e.objectiuMinuts)
        e.marcaAcabat(llibre("Mapa.pdf"))
        assertEquals(1, e.acabatsAquestAny())
    }

    @Test fun duplicats() {
        // Una còpia del Canigó amb un altre nom (mateix títol i autor) i una altra del mapa (mateix nom i mida).
        File(Mostres.carpeta, "Canigo.epub").copyTo(File(Mostres.carpeta, "Canigo (copia).epub"))
        File(File(Mostres.carpeta, "sub").apply { mkdirs() }, "Mapa.pdf").writeBytes(File(Mostres.carpeta, "Mapa.pdf").readBytes())
        // A rescan puts the two new files into bib.llibres before duplicats groups them.
        runBlocking { bib.escaneja() }
        // Two groups of two: the renamed Canigó pair and the Mapa.pdf pair.
        assertEquals(listOf(2, 2), bib.duplicats().map { it.size })
        app.mostra { DuplicatsPantalla(bib, { oberts += it }) { } }
        val copia = File(Mostres.carpeta, "Canigo (copia).epub").path
        app.onNodeWithText(copia).toca()
        assertEquals(copia, oberts.single().cami)
        // Els botons: enrere i un d'esborrar per còpia; el primer esborra la primera còpia del primer grup.
        val primera = bib.duplicats()[0][0].cami
        // Index 0 is the back button, so index 1 is the first delete button; the Esborra tap
        // confirms it.
        app.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].toca()
        app.onNodeWithText("Esborra").toca()
        assertFalse(File(primera).exists())
        // Deleting one file leaves its group with a single book, so only the other group remains.
        assertEquals(1, bib.duplicats().size)
    }

    @Test fun senseDuplicatsHoDiu() {
        app.mostra { DuplicatsPantalla(bib, { }) { } }
        app.onNodeWithText("No hi ha cap llibre repetit. 👍").assertExists()
    }
}
