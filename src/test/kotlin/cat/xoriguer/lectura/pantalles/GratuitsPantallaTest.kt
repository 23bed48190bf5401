/*
 * Exercises the free-books screen against the local ServidorProves, which activa points the app at
 * through the lectura.servidor property. Tests pick a source chip, submit a search with cerca and
 * wait for the results. They cover paging, download, a user-added OPDS catalogue, and the empty
 * and failed states. The last test calls Cataleg directly for link choice and file naming. Books
 * opened from the screen land in oberts.
 */
package cat.xoriguer.lectura.pantalles

import android.view.KeyEvent as KeyEventAndroid
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Cataleg
import cat.xoriguer.lectura.dades.EntradaCataleg
import cat.xoriguer.lectura.dades.FontLlibres
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.desplacaFins
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.toca
import cat.xoriguer.lectura.xip
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GratuitsPantallaTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves
    private lateinit var bib: Biblioteca
    private val oberts = mutableListOf<Llibre>()

    @Before fun prepara() {
        // activa sets lectura.servidor before the screen is shown, so every request the screen
        // makes goes to this local server.
        servidor = ServidorProves().activa()
        bib = Biblioteca()
        app.mostra { GratuitsPantalla(bib, { oberts += it }) { } }
    }

    /**
     * close also clears the property, so no later test reaches this stopped server.
     */
    @After fun tanca() = servidor.close()

    /**
     * Each call needs exactly one text field on screen; it replaces the field's text and sends an
     * Enter key-down to submit it.
     */
    private fun cerca(text: String) {
        app.onNode(hasSetTextAction()).performTextReplacement(text)
        app.onNode(hasSetTextAction()).performKeyPress(KeyEvent(KeyEventAndroid(KeyEventAndroid.ACTION_DOWN, KeyEventAndroid.KEYCODE_ENTER)))
    }

    @Test fun cercaACadaFontICarregaMes() {
        app.xip("Gutenberg · català").toca()
        // The stub pages results two at a time (perPagina), so Els sots feréstecs only appears
        // after Carrega'n més asks for the next start_index.
        cerca("a")
        app.espera("Terra baixa")
        app.onNodeWithText("Àngel Guimerà").assertExists()
        app.onNodeWithText("Els sots feréstecs").assertDoesNotExist()
        app.desplacaFins("Carrega'n més")
        app.onNodeWithText("Carrega'n més").toca()
        app.espera("Els sots feréstecs")
        // La pàgina nova s'afegeix a la que ja hi era.
        app.desplacaFins("Terra baixa")
        app.xip("Viquitexts").toca()
        cerca("Verdaguer")
        app.espera("L'Atlàntida")
        // Les subpàgines no són llibres.
        app.onNodeWithText("Canigó/Cant II").assertDoesNotExist()
    }

    @Test fun baixaILlegeix() {
        app.xip("Gutenberg · anglès").toca()
        cerca("moby")
        app.espera("Moby Dick")
        app.onNodeWithContentDescription("Baixa").toca()
        // The download runs in the background; for up to 30 seconds the tap on Llegeix is retried,
        // with failures swallowed by runCatching, until the button exists.
        app.waitUntil(30_000) { runCatching { app.onNodeWithText("Llegeix").toca() }.isSuccess }
        val llibre = oberts.single()
        assertEquals("Moby Dick" to "Herman Melville", llibre.titol to llibre.autor)
        // The downloaded file must sit directly in the downloads folder and be added to the
        // library without a rescan.
        assertTrue(File(llibre.cami).parent == Plataforma.carpetaBaixades())
        assertTrue(bib.llibres.any { it.cami == llibre.cami })
    }

    @Test fun catalegOpdsPropiNavegaIEsTreu() {
        app.onNodeWithText("Catàleg OPDS").toca()
        app.onNodeWithText("Nom").performTextInput("Els meus")
        // The stub's root feed lists one subsection per language, such as Llibres (ca), with links
        // relative to this address.
        app.onNodeWithText("Adreça").performTextInput("https://llibres.example/opds/")
        app.onNodeWithText("Afegeix").toca()
        app.espera("Llibres (ca)")
        assertEquals(listOf("Els meus"), Cataleg.meus().map { it.nom })
        app.onNodeWithText("Llibres (ca)").toca()
        app.espera("La punyalada")
        // Back returns from the language feed to the catalogue root, where the other languages are
        // listed again.
        Espresso.pressBack()
        app.espera("Llibres (es)")
        app.onNodeWithText("Treu aquest catàleg").toca()
        assertEquals(emptyList<FontLlibres.Opds>(), Cataleg.meus())
    }

    @Test fun unaCercaBuidaIUnaFallidaHoDiuen() {
        app.xip("Gutenberg · tots").toca()
        cerca("inexistent")
        app.espera("No s'ha trobat res")
        // Closing the server stops it and clears the property, so the next search fails and shows
        // the load error.
        servidor.close()
        cerca("x")
        app.espera("No s'ha pogut carregar")
    }

    @Test fun reglesDelCataleg() = runBlocking {
        // L'enllaç d'adquisició es tria pel tipus (EPUB abans que PDF) i els relatius es resolen.
        val pagina = Cataleg.llegeixOpds("""<feed><entry><title>Obra</title>
            <link rel="http://opds-spec.org/acquisition" type="application/pdf" href="obra.pdf"/>
            <link rel="http://opds-spec.org/acquisition/open-access" type="application/epub+zip; charset=x" href="llibres/obra.epub"/>
            </entry></feed>""", "https://llibres.example/opds/cataleg.xml")
        // Worked: the relative href llibres/obra.epub resolved against …/opds/cataleg.xml gives
        // …/opds/llibres/obra.epub. The EPUB link wins although the PDF is listed first, and the
        // "; charset=x" suffix doesn't stop the type from matching.
        assertEquals("https://llibres.example/opds/llibres/obra.epub" to "epub", pagina.entrades.single().let { it.baixada to it.extensio })
        // Un «EPUB» que no és un zip es refusa.
        val error = runCatching { Cataleg.baixa(EntradaCataleg("Fals", baixada = "https://lector.example/versio.json")) }
        assertTrue(error.exceptionOrNull()?.message.orEmpty().contains("no ha tornat un EPUB") || error.isFailure)
        // Un nom que ja hi és rep un número.
        val moby = EntradaCataleg("Moby Dick", "Herman Melville", baixada = "https://www.gutenberg.org/ebooks/105.epub3.images")
        val primer = Cataleg.baixa(moby)
        val segon = Cataleg.baixa(moby)
        // Files are named "title - author.epub", and a name that already exists gets " (2)"; the
        // first file is kept, not overwritten.
        assertEquals("Moby Dick - Herman Melville (2).epub", File(segon).name)
        assertTrue(File(primer).exists())
    }
}
