/*
 * Exercises the dictionary: the lookup dialog against the test server, opening it from a selection
 * in the reader, the saved-words screen, and the static text helpers of Diccionari. Each test
 * starts the server in prepara and gets a fresh Diccionari. busca shows DialegDiccionari for one
 * word with language ca and book Canigó and an empty close callback. Saved entries are checked
 * through diccionari.paraules and, in one case, through a new Diccionari that reads them back.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.dades.Diccionari
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.toca
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiccionariTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves
    private lateinit var diccionari: Diccionari

    @Before fun prepara() {
        servidor = ServidorProves().activa()
        diccionari = Diccionari()
    }

    @After fun tanca() = servidor.close()

    private fun busca(paraula: String) = app.mostra { DialegDiccionari(paraula, "ca", "Canigó", diccionari) { } }

    @Test fun definicioIDesa() {
        // Guillemets and a trailing comma surround the word, yet it is saved as plain casa, so the
        // dialog looks up the bare word.
        busca("«casa»,")
        app.espera("Edifici on viu una persona")
        app.onNodeWithText("Desa").toca()
        val p = diccionari.paraules.single()
        // Language and book come from the dialog arguments, not from the lookup.
        assertEquals(listOf("casa", "ca", "Canigó"), listOf(p.paraula, p.idioma, p.llibre))
        assertTrue(p.definicio.contains("Edifici"))
    }

    @Test fun desDelLectorUnaParaulaSeleccionada() {
        // The second block holds only casa, so onNodeWithText("casa") later matches that block
        // exactly.
        cat.xoriguer.lectura.Mostres.txt("Casa.txt", "Capítol 1\n\ncasa\n\nEl gat dorm a la casa.")
        val bib = cat.xoriguer.lectura.dades.Biblioteca().also { runBlocking { it.escaneja() } }
        // Saved before LectorPantalla is shown, so the reader starts with these settings.
        Ajustos(guionat = false).desa()
        app.mostra { LectorPantalla(bib.llibres.first { it.nomFitxer == "Casa.txt" }, bib) { } }
        app.espera("El gat dorm")
        // Mantenir premuda la paraula la selecciona al panell de la cita.
        app.onNodeWithText("casa").performTouchInput { longClick() }
        app.onNodeWithText("Diccionari: «casa»").toca()
        app.espera("Edifici on viu una persona")
        app.onNodeWithText("Desa").toca()
        // The word is saved in the library's own dictionary, not in the one made in prepara.
        assertEquals(listOf("casa"), bib.diccionari.paraules.map { it.paraula })
    }

    @Test fun unPluralPortaLaDefinicioDelSingular() {
        busca("cases")
        // The plural entry is shown first, then the definition of the singular it points to.
        app.espera("Plural de casa.")
        app.espera("Edifici on viu una persona")
    }

    @Test fun unaFormaSenseEntradaVaAlSeuLema() {
        busca("cantàvem")
        app.espera("«cantàvem» és una forma de «cantar»")
        app.espera("Emetre sons musicals")
    }

    @Test fun unaParaulaDesconegudaHoDiu() {
        busca("xyzzy")
        app.espera("No s'ha trobat «xyzzy»")
    }

    @Test fun senseXarxaFallaAmbElSeuMissatge() {
        // Closing the server before the lookup makes the request fail and the dialog show its
        // error text.
        servidor.close()
        busca("casa")
        app.espera("No s'ha pogut consultar el diccionari")
    }

    @Test fun pantallaDelDiccionari() {
        diccionari.desa("gat", "Mamífer.", "ca", "Canigó")
        // Keeps the two saves at different dates so the date order checked below is fixed.
        Thread.sleep(2)
        diccionari.desa("casa", "Edifici.", "ca", "Tirant")
        app.mostra { DiccionariPantalla(diccionari) { } }
        app.onNodeWithText("casa").toca()
        app.onNodeWithText("Tanca").toca()
        // Una segona consulta de la mateixa paraula la substitueix.
        diccionari.desa("casa", "Habitatge.", "ca", "Tirant")
        // The second save of casa gives it the newest date, so it sorts first.
        assertEquals(listOf("casa", "gat"), diccionari.paraules.sortedByDescending { it.data }.map { it.paraula })
        assertEquals("Habitatge.", diccionari.paraules.first { it.paraula == "casa" }.definicio)
        // The first delete button belongs to casa, which leaves only gat.
        app.onAllNodesWithContentDescription("Esborra")[0].toca()
        assertEquals(listOf("gat"), diccionari.paraules.map { it.paraula })
        // A new Diccionari reads the stored list, proving the deletion was persisted.
        assertEquals(listOf("gat"), Diccionari().paraules.map { it.paraula })
    }

    @Test fun reglesDeNeteja() {
        // A sample extract with a Catalan section holding pronunciation, a noun and translations,
        // followed by a Spanish section.
        val extracte = "== Català ==\nPronúncia: /gat/\n=== Nom ===\ngat m.\nMamífer.\n=== Traduccions ===\nanglès: cat\n== Castellà ==\ngato"
        // For ca the cleaned text keeps the definition and drops the pronunciation line, the
        // translations and the other language's section, as the two checks below require.
        val net = Diccionari.neteja(extracte, "ca")!!
        assertTrue(net.contains("Mamífer."))
        assertFalse(net.contains("Pronúncia") || net.contains("anglès") || net.contains("gato"))
        // With es the Spanish section is kept instead, ending with gato.
        assertEquals("gato", Diccionari.neteja("== Español ==\n=== Nombre ===\ngato", "es")!!.lines().last())
        // paraulaBase finds the word after Plural de and returns null when the text has no such
        // pointer.
        assertEquals("casa", Diccionari.paraulaBase("cases f.\nPlural de casa."))
        assertNull(Diccionari.paraulaBase("Edifici on viu una persona."))
        // Once the guillemets and spaces are stripped nothing is left, and busca returns null.
        assertNull(runBlocking { Diccionari.busca("  «» ", "ca") })
    }
}
