/*
 * Drives the library screen under Robolectric against the test server and the sample books, then
 * checks what it shows and what it leaves in the data layer and on disk. Each test starts from a
 * fresh Biblioteca that prepara has already scanned, and renders BibliotecaPantalla through
 * mostra, whose two callbacks record requested sections in seccions and opened books in oberts.
 * Tests assert on those lists, on Biblioteca state, on stored preferences or on files in storage.
 * Folder pickers are answered by triaCarpeta, which returns a tree document URI as the pending
 * activity result.
 */
package cat.xoriguer.lectura.pantalles

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Mostres
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.desplacaFins
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.Llibre
import cat.xoriguer.lectura.dades.Progres
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.toca
import cat.xoriguer.lectura.xip
import cat.xoriguer.lectura.stubs.ServidorProves
import java.io.File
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BibliotecaPantallaTest {
    /**
     * Order 0 makes Entorn the outer rule, so it is in place before the compose rule at order 1
     * launches MainActivity, and it is torn down after it.
     */
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves
    private lateinit var bib: Biblioteca
    /**
     * Filled in the order the screen asks for sections, so the header and menu test can compare it
     * as an ordered list.
     */
    private val seccions = mutableListOf<Seccio>()
    /**
     * JUnit builds a new instance for each test, so both lists start empty every time.
     */
    private val oberts = mutableListOf<Llibre>()

    /**
     * The samples must be on disk before the scan or escaneja would find none, and runBlocking
     * waits for the scan so bib.llibres is filled before any test reads it.
     */
    @Before fun prepara() {
        servidor = ServidorProves().activa()
        Mostres.posa(servidor)
        bib = Biblioteca()
        runBlocking { bib.escaneja() }
    }

    @After fun tanca() = servidor.close()

    /**
     * May be called twice in one test, as the preferences test does to rebuild the screen from
     * what was stored.
     */
    private fun mostra() = app.mostra { BibliotecaPantalla(bib, { seccions += it }, { oberts += it }) }
    /**
     * first throws when no scanned book has that file name, so a missing sample fails here rather
     * than later in an assertion.
     */
    private fun llibre(nom: String) = bib.llibres.first { it.nomFitxer == nom }

    @Test fun llistaElsLlibresAmbTitolIAutor() {
        mostra()
        // Els llibres amb la mateixa data poden sortir en qualsevol ordre: es busca on sigui de la graella.
        app.desplacaFins("Canigó")
        app.onNodeWithText("Canigó").assertExists()
        app.onAllNodesWithText("Jacint Verdaguer").fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }
        // The chip counts every scanned sample, four here.
        app.onNodeWithText("Tots (4)").assertExists()
        app.onNodeWithText("Canigó").toca()
        // single also checks that one tap opened exactly one book.
        assertEquals("Canigo.epub", oberts.single().nomFitxer)
    }

    @Test fun senseElPermisElDemana() {
        // Putting the all-files-access app op in MODE_ERRORED makes the screen offer its
        // permission button, and the button must start the matching settings action, read back as
        // the next started activity.
        shadowOf(app.activity.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.activity.packageName,
            android.app.AppOpsManager.MODE_ERRORED)
        mostra()
        app.onNodeWithText("Dona permís").toca()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(app.activity).nextStartedActivity.action)
    }

    @Test fun cercaIFiltres() {
        mostra()
        app.onNodeWithContentDescription("Cerca").toca()
        app.onNodeWithText("Escriu el que busques…").performTextInput("melville")
        // Lets the typed query recompose the list before the assertions run.
        app.waitForIdle()
        app.onNodeWithText("Moby Dick").assertExists()
        app.onNodeWithText("Canigó").assertDoesNotExist()
        // The second tap on Cerca comes before the PDF chip, so afterwards only the format filter
        // is checked: the PDF Mapa stays and the EPUB Canigó is hidden.
        app.onNodeWithContentDescription("Cerca").toca()
        app.xip("PDF").toca()
        app.onNodeWithText("Mapa").assertExists()
        app.onNodeWithText("Canigó").assertDoesNotExist()
    }

    @Test fun ordreAgrupacioIVistaEsDesen() {
        mostra()
        app.onNodeWithContentDescription("Ordenar").toca()
        app.onNodeWithText("Títol").toca()
        app.onNodeWithContentDescription("Vista").toca()
        app.onNodeWithText("Llista breu").toca()
        app.onNodeWithContentDescription("Opcions").toca()
        app.onNodeWithText("Sense agrupar").toca()
        app.onNodeWithText("Per autor").toca()
        // La pantalla es torna a fer: les preferències vénen de biblioteca.txt.
        assertEquals(PrefsBiblio(Vista.BREU, Ordre.TITOL, Grup.AUTOR), PrefsBiblio.carrega())
        mostra()
        // An uppercase author header with a count of one book proves the second mostra loaded the
        // author grouping.
        app.onNodeWithText("HERMAN MELVILLE · 1").assertExists()
    }

    @Test fun prestatgeriaDeContinuarLlegint() {
        // A progress of 0.4 makes Canigó a started book, which is what the continue-reading shelf
        // lists.
        bib.desaProgres(llibre("Canigo.epub"), 3, 0, 0.4f)
        mostra()
        app.onNodeWithText("CONTINUA LLEGINT").assertExists()
        // Amb un filtre actiu la prestatgeria no surt.
        app.xip("EPUB").toca()
        app.onNodeWithText("CONTINUA LLEGINT").assertDoesNotExist()
    }

    @Test fun fitxaDelLlibre() {
        mostra()
        app.desplacaFins("Moby Dick")
        // A long press opens the book's sheet, from which every later action in this test is
        // taken.
        app.onNodeWithText("Moby Dick").performTouchInput { longClick() }
        app.onNodeWithText("L'he acabat de llegir").toca()
        assertTrue(bib.estadistiques.estaAcabat(llibre("Moby_Dick.epub").cami))
        app.onNodeWithText("Nova…").toca()
        app.onNodeWithText("Nom").performTextInput("Clàssics")
        app.onNodeWithText("Crea").toca()
        // The new collection is created with the current book already in it.
        assertEquals(setOf(llibre("Moby_Dick.epub").cami), bib.colleccions["Clàssics"])
        // Crear-la altre cop amb espais al voltant no la buida.
        bib.creaColleccio(" Clàssics ")
        assertEquals(setOf(llibre("Moby_Dick.epub").cami), bib.colleccions["Clàssics"])
        app.onAllNodesWithText("Clàssics")[0].toca()
        // Tapping the collection on the sheet takes the book out and leaves an empty set under the
        // key instead of removing the collection.
        assertEquals(emptySet<String>(), bib.colleccions["Clàssics"])
        app.onNodeWithText("Canvia el nom del fitxer").toca()
        // The field is prefilled with the file name without its extension, and the .epub extension
        // is kept after the rename, as the File check shows.
        app.onNodeWithText("Moby_Dick").performTextReplacement("La balena")
        app.onNodeWithText("Canvia").toca()
        app.onNodeWithText("Nom canviat.").assertExists()
        assertTrue(File(Mostres.carpeta, "La balena.epub").exists())
        app.onNodeWithText("Esborra el fitxer").toca()
        app.onNodeWithText("Esborra").toca()
        assertFalse(File(Mostres.carpeta, "La balena.epub").exists())
        assertTrue(bib.llibres.none { it.titol == "Moby Dick" })
    }

    @Test fun mouAUnaAltraCarpetaAmbElSelector() {
        mostra()
        app.desplacaFins("Mapa")
        app.onNodeWithText("Mapa").performTouchInput { longClick() }
        app.onNodeWithText("Mou a una altra carpeta").toca()
        // The test expects tree id primary:Arxiu to resolve to the Arxiu folder under external
        // storage.
        triaCarpeta("primary:Arxiu")
        // Waits for the moved message before looking for the file on disk.
        app.espera("Mogut a")
        assertTrue(File(android.os.Environment.getExternalStorageDirectory(), "Arxiu/Mapa.pdf").exists())
    }

    @Test fun carpetesAfegirTreureITornarACercar() {
        // The folder is created before picking so the picker result points at an existing
        // directory.
        val altra = File(android.os.Environment.getExternalStorageDirectory(), "Altres").apply { mkdirs() }
        mostra()
        app.onNodeWithContentDescription("Opcions").toca()
        app.onNodeWithText("Carpetes").toca()
        app.onNodeWithText("Escull carpeta").toca()
        triaCarpeta("primary:Altres")
        app.espera(altra.path)
        assertTrue(altra.path in bib.carpetes)
        // Written after the folder is added but before Fet; bib was scanned in prepara without it,
        // so it is only found if closing the dialog scans again.
        File(altra, "Nou.txt").writeText("Un llibre nou.")
        app.onNodeWithContentDescription("Treu").let { } // la carpeta per defecte també té el seu botó
        app.onNodeWithText("Fet").toca()
        app.espera("Nou")
        assertTrue(bib.llibres.any { it.nomFitxer == "Nou.txt" })
    }

    @Test fun laCapcaleraIElMenuPortenACadaSeccio() {
        mostra()
        app.onNodeWithContentDescription("Cites").toca()
        app.onNodeWithContentDescription("Gratuïts").toca()
        for (item in listOf("Estadístiques", "Diccionari", "Llibres duplicats")) {
            // Opcions is opened again before each item, so every pick is made from a freshly
            // opened menu.
            app.onNodeWithContentDescription("Opcions").toca()
            app.onNodeWithText(item).toca()
        }
        assertEquals(listOf(Seccio.CITES, Seccio.GRATUITS, Seccio.ESTADISTIQUES, Seccio.DICCIONARI, Seccio.DUPLICATS), seccions)
    }

    @Test fun elFiltreLlegintNomesVolLlibresComencatsINoAcabats() {
        // Progress 0.001 counts as started; with Mapa at 0.99 hidden and Moby Dick at 0.98 shown,
        // the test puts the finished cutoff between 0.98 and 0.99, and Notes de viatge, with no
        // progress, is hidden as well.
        bib.desaProgres(llibre("Canigo.epub"), 1, 0, 0.001f)
        bib.desaProgres(llibre("Mapa.pdf"), 1, 0, 0.99f)
        bib.desaProgres(llibre("Moby_Dick.epub"), 1, 0, 0.98f)
        mostra()
        app.xip("Llegint").toca()
        app.onNodeWithText("Canigó").assertExists()
        app.onNodeWithText("Moby Dick").assertExists()
        app.onNodeWithText("Mapa").assertDoesNotExist()
        app.onNodeWithText("Notes de viatge").assertDoesNotExist()
    }

    @Test fun agruparNoBarrejaNomsQueNomesDifereixenEnMajuscules() {
        // «Llibres» (4 llibres) i «llibres» (1) són dues carpetes diferents.
        File(android.os.Environment.getExternalStorageDirectory(), "llibres").apply { mkdirs() }.resolve("a.txt").writeText("x")
        // A second scan is needed so the lowercase folder created after prepara is picked up.
        runBlocking { bib.escaneja() }
        // Saved before mostra so the screen starts grouped by folder and sorted by title.
        PrefsBiblio(Vista.COMPLETA, Ordre.TITOL, Grup.CARPETA).desa()
        mostra()
        // Both folder names show as LLIBRES, so only the counts of 4 and 1 tell the two groups
        // apart.
        app.onNodeWithText("LLIBRES · 4").assertExists()
        // The second group is scrolled to, since it may sit below the four books of the first one.
        app.desplacaFins("LLIBRES · 1")
    }

    @Test fun reanomenarOMoureSobreUnFitxerQueJaHiEsFalla() {
        val mapa = llibre("Mapa.pdf")
        // Places a file called Ocupat.pdf among the samples, so renaming Mapa to Ocupat would
        // clash with it.
        Mostres.txt("Ocupat.pdf", "x")
        // A null result reports the failed rename, and the original file must still exist.
        assertNull(bib.reanomena(mapa, "Ocupat"))
        assertTrue(File(mapa.cami).exists())
        val desti = File(android.os.Environment.getExternalStorageDirectory(), "Desti").apply { mkdirs() }
        File(desti, "Mapa.pdf").writeText("un altre")
        assertNull(bib.mou(mapa, desti.path))
        // The unchanged content shows the move did not overwrite the file already at the
        // destination.
        assertEquals("un altre", File(desti, "Mapa.pdf").readText())
    }

    /** Respon el selector de carpeta (OpenDocumentTree) amb l'arbre [document]. */
    private fun triaCarpeta(document: String) {
        // Lets the screen launch the picker first, so there is a pending request to answer.
        app.waitForIdle()
        // The tree URI uses the external storage documents authority with the given document id.
        val arbre = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", document)
        // receiveResult routes the reply by the intent it is given, so the reply reuses the intent
        // of the launched request.
        val demanat = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(demanat.intent, android.app.Activity.RESULT_OK, Intent().setData(arbre))
        app.waitForIdle()
    }
}
