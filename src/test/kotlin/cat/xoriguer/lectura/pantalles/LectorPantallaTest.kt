/*
 * Drives the reader screen under Robolectric on the sample books plus a generated Llarg.txt long
 * enough to span several pages. Tests open a book with obre, read the footer label through pagina,
 * and turn pages with arrows, keys, side taps, the volume callback in ControlTecles and the
 * position slider. Reading settings are saved with Ajustos.desa before opening and read back with
 * Ajustos.carrega after being changed on screen. Where a result is saved as time passes, tests
 * advance both the Compose clock and the main looper before checking the file or Biblioteca's
 * statistics.
 */
package cat.xoriguer.lectura.pantalles

import android.view.KeyEvent as KeyEventAndroid
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Mostres
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ControlTecles
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.toca
import cat.xoriguer.lectura.veuIniciada
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LectorPantallaTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves
    private lateinit var bib: Biblioteca
    /**
     * Set by the closing callback that obre passes to LectorPantalla, so a test can tell the
     * screen asked to close.
     */
    private var tancat = false

    @Before fun prepara() {
        servidor = ServidorProves().activa()
        Mostres.posa(servidor)
        // Un llibre llarg: un capítol cada deu paràgrafs.
        Mostres.txt("Llarg.txt", (0 until 40).joinToString("\n\n") { i ->
            if (i % 10 == 0) "Capítol ${i / 10 + 1}" else "Paràgraf $i. " + "Una frase prou llarga per omplir la línia. ".repeat(4)
        })
        // The scan runs after Llarg.txt is written so the new file is in bib.llibres. Worked:
        // blocks 0, 10, 20 and 30 are the headings Capítol 1 to 4, and the other 36 blocks are
        // paragraphs.
        bib = Biblioteca()
        runBlocking { bib.escaneja() }
        // Sense guionet, el text de les pàgines es pot buscar tal com és.
        Ajustos(guionat = false).desa()
    }

    @After fun tanca() = servidor.close()

    private fun llibre(nom: String) = bib.llibres.first { it.nomFitxer == nom }

    private fun obre(l: Llibre, anarA: Int? = null) {
        app.mostra { LectorPantalla(l, bib, anarA) { tancat = true } }
    }

    /** L'etiqueta del peu: «Pàgina x de n». */
    private fun pagina(): String = app.onAllNodesWithText("Pàgina ", substring = true).fetchSemanticsNodes()
        .first().config[SemanticsProperties.Text].first().text

    /**
     * A tap at the centre of the page, used before any test reaches the position bar or the top
     * bar.
     */
    private fun controls() = app.onRoot().performTouchInput { click(center) }

    @Test fun obreUnEpubIEnMostraElText() {
        obre(llibre("Canigo.epub"))
        app.espera("Lo matí de Sant Joan.")
        app.espera("Cant primer")
    }

    @Test fun obreAlLlocDesatOAUnBlocDonat() {
        obre(llibre("Llarg.txt"), anarA = 0)
        app.espera("Pàgina 1 de")
        obre(llibre("Llarg.txt"), anarA = 30)
        // Block 30 is the heading Capítol 4 (30 / 10 + 1), far past the first page, so the label
        // can't read Pàgina 1.
        app.espera("Capítol 4")
        assertNotEquals("Pàgina 1", pagina().substringBefore(" de"))
    }

    @Test fun passaPaginaAmbFletxesTeclesIVolum() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        // Keeps the total page count, to show it is unchanged when back is pressed on page 1.
        val total = pagina().substringAfter(" de ")
        // A la primera pàgina, enrere no es mou.
        app.onNodeWithContentDescription("Pàgina anterior").toca()
        assertEquals("Pàgina 1 de $total", pagina())
        app.onNodeWithContentDescription("Pàgina següent").toca()
        app.espera("Pàgina 2 de")
        app.onRoot().performKeyPress(KeyEvent(KeyEventAndroid(KeyEventAndroid.ACTION_DOWN, KeyEventAndroid.KEYCODE_DPAD_RIGHT)))
        app.espera("Pàgina 3 de")
        // Volum avall: endavant; volum amunt: enrere.
        app.runOnUiThread { ControlTecles.volum!!(false) }
        app.espera("Pàgina 4 de")
        app.runOnUiThread { ControlTecles.volum!!(true) }
        app.espera("Pàgina 3 de")
    }

    @Test fun tocsAlsCostatsSenseFletxes() {
        Ajustos(fletxes = false, guionat = false).desa()
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        // With the arrows turned off, a tap at 90% of the width moves forward and one at 10% moves
        // back.
        app.onRoot().performTouchInput { click(centerRight.copy(x = width * 0.9f)) }
        app.espera("Pàgina 2 de")
        app.onRoot().performTouchInput { click(centerLeft.copy(x = width * 0.1f)) }
        app.espera("Pàgina 1 de")
    }

    @Test fun modeContinuMostraElText() {
        // Continuous mode has no page label, so the test waits for chapter text instead.
        Ajustos(pagines = false, tema = TemaLectura.SEPIA, guionat = false).desa()
        obre(llibre("Llarg.txt"))
        app.espera("Capítol 1")
        app.onNodeWithText("Paràgraf 1.", substring = true).assertExists()
    }

    @Test fun barraDePosicioIBarraSuperior() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        controls()
        // The position bar takes a fraction: 0.5 jumps to the middle of the book.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.waitForIdle()
        assertNotEquals("Pàgina 1", pagina().substringBefore(" de"))
        app.onNodeWithContentDescription("Ajustos de lectura").toca()
        app.espera("Com es llegeix")
        // Marcadors (0) shows the panel opened on a book with no bookmarks yet.
        app.onNodeWithContentDescription("Índex, marcadors i cites").toca()
        app.espera("Marcadors (0)")
        app.onNodeWithContentDescription("Cerca dins del llibre").toca()
        app.onNodeWithContentDescription("Enrere").toca()
        // Enter the closing callback only through the Enrere button, so tancat becomes true.
        assertTrue(tancat)
    }

    @Test fun cadaAjustEsVeuIEsDesa() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        controls()
        app.onNodeWithContentDescription("Ajustos de lectura").toca()
        // Each tap flips one setting, so the asserts below read each setting's state after one
        // tap: justified turns off and hyphenation turns on from the false set in prepara.
        for (opcio in listOf("Lliscar", "Sèpia", "Sans", "Justificat", "Partir paraules (guionet)", "Ajust automàtic a la pantalla")) {
            app.onNodeWithText(opcio).toca()
        }
        // With the controls and settings open there are several sliders; the second one sets the
        // font size to 25.
        app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[1]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(25f) }
        app.onNodeWithText("Desplaçament continu").toca()
        // carrega reads back what was saved, so each setting had to be written as it was changed.
        val a = Ajustos.carrega()
        assertEquals(Efecte.LLISCAR, a.efecte)
        assertEquals(TemaLectura.SEPIA, a.tema)
        assertEquals("sans", a.font)
        assertFalse(a.justificat)
        assertTrue(a.guionat)
        assertEquals(25f, a.mida)
        assertFalse(a.auto)
        assertFalse(a.pagines)
        app.espera("Paràgraf 1.")
    }

    @Test fun elLlocEsDesaIEsRecupera() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        repeat(2) { app.onNodeWithContentDescription("Pàgina següent").toca(); app.waitForIdle() }
        app.espera("Pàgina 3 de")
        // The progress file is read only after both the Compose clock and the main looper have
        // moved one second.
        app.mainClock.advanceTimeBy(1_000)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        app.waitForIdle()
        assertTrue(File(app.activity.filesDir, "progres.tsv").readText().contains("Llarg.txt"))
        // Una altra obertura (i un canvi d'ajustos, que refà les pàgines) tornen al mateix lloc.
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 3 de")
    }

    @Test fun tempsIPaginesArribenALesEstadistiques() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        app.onNodeWithContentDescription("Pàgina següent").toca()
        app.espera("Pàgina 2 de")
        // One page turn gives paginesTotals 1; 16 seconds on both clocks must add at least 15
        // seconds of reading time.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS)
        app.mainClock.advanceTimeBy(16_000)
        app.waitForIdle()
        assertEquals(1, bib.estadistiques.paginesTotals())
        assertTrue(bib.estadistiques.segonsTotals() >= 15)
    }

    @Test fun alFinalDelLlibreEsMarcaAcabat() {
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        controls()
        // Jumping to position 1 reaches the last page, which marks the book finished once a second
        // has passed.
        app.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        app.mainClock.advanceTimeBy(1_000)
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        app.waitForIdle()
        assertTrue(bib.estadistiques.estaAcabat(llibre("Llarg.txt").cami))
    }

    @Test fun pdfICbzMostrenLesPagines() {
        obre(llibre("Mapa.pdf"))
        app.espera("Pàgina 1 de 2")
        app.onNodeWithContentDescription("Pàgina següent").toca()
        app.espera("Pàgina 2 de 2")
        // A 6×9 PNG is written once and stored three times as 1.png to 3.png in Comic.cbz, which
        // must open with three pages after a rescan.
        val png = File(Mostres.carpeta, "p.png").also { f ->
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(6, 9, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f)
        }.readBytes()
        ZipOutputStream(File(Mostres.carpeta, "Comic.cbz").outputStream()).use { z ->
            for (n in listOf("1.png", "2.png", "3.png")) { z.putNextEntry(ZipEntry(n)); z.write(png); z.closeEntry() }
        }
        runBlocking { bib.escaneja() }
        obre(llibre("Comic.cbz"))
        app.espera("Pàgina 1 de 3")
    }

    @Test fun lesTeclesDeVolumNoPassenPaginaMentreLaVeuLlegeix() {
        veuIniciada()
        obre(llibre("Llarg.txt"))
        app.espera("Pàgina 1 de")
        // Before speech starts, the volume callback returns true.
        assertTrue(ControlTecles.volum!!(false))
        controls()
        // La veu comença a llegir (el dispositiu encara no ha acabat cap frase).
        app.onNodeWithContentDescription("Llegeix en veu alta").toca()
        // While the voice is reading, the same key returns false instead of turning the page.
        assertFalse(ControlTecles.volum!!(false))
    }
}
