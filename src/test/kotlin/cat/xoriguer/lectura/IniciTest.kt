/*
 * End-to-end Robolectric tests that start MainActivity through real intents and drive its Compose
 * UI by text and content description. Before each test, a fresh test server is started and the
 * four sample files from Mostres.posa are written, so the library heading is awaited as "Tots
 * (4)". The Entorn rule runs first, so the resources provider, the storage volume and file
 * permission exist before any activity starts; one test overrides the permission. Waits use a
 * 30-second limit because scanning and loading run in the background.
 */
package cat.xoriguer.lectura

import android.app.AppOpsManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import cat.xoriguer.lectura.dades.ControlTecles
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.stubs.ServidorProves
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IniciTest {
    /**
     * Order 0 puts the environment in place before the compose rule, so the resources provider
     * exists before any composition.
     */
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createEmptyComposeRule()
    private lateinit var servidor: ServidorProves

    @Before fun prepara() {
        servidor = ServidorProves().activa()
        Mostres.posa(servidor)
        // Sense guionet, el text del lector es pot buscar tal com és.
        val previa = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup()
        Plataforma.inicia(previa.get())
        // With guionat off, the reader text carries no soft hyphens, so phrases like "Call me
        // Ishmael." match exactly.
        cat.xoriguer.lectura.pantalles.Ajustos(guionat = false).desa()
        previa.pause().stop().destroy()
    }

    @After fun tanca() = servidor.close()

    private fun context() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * The component is set explicitly, so the intent reaches MainActivity whatever its action; the
     * default intent mimics the home-screen launcher.
     */
    private fun llanca(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(context(), MainActivity::class.java))
    private fun obreFitxer(nom: String) = llanca(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(Mostres.carpeta, nom))))
    private fun espera(text: String) =
        app.waitUntil(30_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun arrencaIMostraElsLlibres() {
        llanca().use {
            espera("Tots (4)")
            // Els llibres amb la mateixa data poden sortir en qualsevol ordre: es busca on sigui de la graella.
            app.desplacaFins("Moby Dick")
            app.onNodeWithText("Moby Dick").assertExists()
        }
    }

    @Test fun senseElPermisElDemanaIEnTornarCerca() {
        val ops = context().getSystemService(AppOpsManager::class.java)
        // MODE_ERRORED replaces the allowed mode that Entorn set, so the activity starts without
        // all-files access and shows the permission prompt.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context().packageName, AppOpsManager.MODE_ERRORED)
        llanca().use { escenari ->
            espera("Dona permís")
            app.onNodeWithText("Dona permís").toca()
            Entorn.donaPermisFitxers()
            // L'usuari torna de la configuració: onResume torna a cercar.
            escenari.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
            escenari.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
            espera("Tots (4)")
        }
    }

    @Test fun obreUnLlibreIEnrereTornaALaBibliotecaISincronitza() {
        val nuvol = File(Environment.getExternalStorageDirectory(), "Núvol").apply { mkdirs() }
        llanca().use {
            espera("Tots (4)")
            // The sync folder is set only after the library has loaded. The progress file must
            // then appear in the "Lectura Xoriguer - dades" subfolder after the reader is left.
            Sincronitzacio.carpeta = nuvol.path
            app.desplacaFins("Moby Dick")
            app.onNodeWithText("Moby Dick").toca()
            espera("Call me Ishmael.")
            Espresso.pressBack()
            espera("Tots (4)")
            app.waitUntil(30_000) { File(nuvol, "Lectura Xoriguer - dades/progres.tsv").exists() }
        }
    }

    @Test fun cadaSeccioSObreIEnrereTorna() {
        llanca().use {
            espera("Tots (4)")
            // Each pair is a header button's content description and a text only that section
            // shows; after Back, the library count must reappear.
            val seccions = listOf("Cites" to "Encara no hi ha cap cita", "Gratuïts" to "Viquitexts")
            for ((boto, text) in seccions) {
                app.onNodeWithContentDescription(boto).toca()
                espera(text)
                Espresso.pressBack()
                espera("Tots (4)")
            }
            // These sections sit in the overflow menu, so "Opcions" is tapped again on every round
            // before the item.
            for ((item, text) in listOf("Estadístiques" to "Objectiu diari", "Diccionari" to "Encara no has desat",
                "Llibres duplicats" to "No hi ha cap llibre repetit")) {
                app.onNodeWithContentDescription("Opcions").toca()
                app.onNodeWithText(item).toca()
                espera(text)
                Espresso.pressBack()
                espera("Tots (4)")
            }
        }
    }

    @Test fun unIntentDeFitxerObreElLlibre() {
        obreFitxer("Notes_de_viatge.txt").use { espera("Vam sortir de bon matí.") }
    }

    @Test fun unFitxerDesconegutOInexistentNoSObre() {
        // Both an unknown extension and a name never written to disk must leave the user in the
        // library; the absent "Pàgina" text shows the reader did not open.
        Mostres.txt("dades.xyz", "res")
        obreFitxer("dades.xyz").use { espera("Tots (4)") }
        obreFitxer("No_hi_es.epub").use {
            espera("Tots (4)")
            app.onNodeWithText("Pàgina", substring = true).assertDoesNotExist()
        }
    }

    @Test fun lesTeclesDeVolumArribenAlLector() {
        obreFitxer("Notes_de_viatge.txt").use { escenari ->
            espera("Vam sortir de bon matí.")
            // ControlTecles.volum is non-null only while the reader handles the volume keys, so
            // the test waits for it before sending the key.
            app.waitUntil(10_000) { ControlTecles.volum != null }
            var consumida = false
            escenari.onActivity { a ->
                consumida = a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
            }
            // A true result from onKeyDown means the activity consumed the key event.
            assertTrue(consumida)
            Espresso.pressBack()
            // Leaving the reader must clear the handler again.
            app.waitUntil(10_000) { ControlTecles.volum == null }
        }
    }
}
