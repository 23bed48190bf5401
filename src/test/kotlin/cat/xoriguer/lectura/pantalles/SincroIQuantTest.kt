/*
 * Covers folder-based sync between two simulated devices, the sync dialog, the update check and
 * its notices. A device switch is faked by moving every file in the app's filesDir into a cache
 * folder and copying another folder's files back. That way each new Biblioteca starts from that
 * device's saved data while the shared folder stays put. Update tests change servidor.versio, the
 * version record the stub server returns, and check what Actualitzacions.comprova and the screens
 * make of it.
 */
package cat.xoriguer.lectura.pantalles

import android.content.Intent
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import cat.xoriguer.lectura.Entorn
import cat.xoriguer.lectura.MainActivity
import cat.xoriguer.lectura.Mostres
import cat.xoriguer.lectura.Seccio
import cat.xoriguer.lectura.dades.Actualitzacions
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.dades.ColorCita
import cat.xoriguer.lectura.dades.Sincronitzacio
import cat.xoriguer.lectura.dades.TipusAnotacio
import cat.xoriguer.lectura.espera
import cat.xoriguer.lectura.mostra
import cat.xoriguer.lectura.stubs.ServidorProves
import cat.xoriguer.lectura.toca
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class SincroIQuantTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private lateinit var servidor: ServidorProves

    @Before fun prepara() {
        servidor = ServidorProves().activa()
        Mostres.posa(servidor)
    }

    @After fun tanca() = servidor.close()

    /**
     * A getter, so filesDir is looked up again from the current activity on every use.
     */
    private val dades get() = app.activity.filesDir

    /** Canvia de «dispositiu»: desa les dades de l'app a [desa] i posa les de [posa]. */
    private fun canviaA(desa: File, posa: File) {
        // Each top-level file is copied out with overwrite and then deleted; listFiles()!! throws
        // if filesDir can't be listed.
        desa.mkdirs(); dades.listFiles()!!.forEach { it.copyTo(File(desa, it.name), true); it.delete() }
        // On the first switch to B the folder doesn't exist yet, listFiles gives null, and the
        // device starts with empty data.
        posa.listFiles()?.forEach { it.copyTo(File(dades, it.name), true) }
    }

    /**
     * A fresh library scanned from whatever data filesDir holds at that moment.
     */
    private fun biblioteca() = Biblioteca().also { runBlocking { it.escaneja() } }

    @Test fun sincronitzaEntreDosDispositius() {
        val compartida = File(Environment.getExternalStorageDirectory(), "Núvol").apply { mkdirs() }
        val a = File(app.activity.cacheDir, "A")
        val b = File(app.activity.cacheDir, "B")
        Sincronitzacio.carpeta = compartida.path
        val bibA = biblioteca()
        val canigo = bibA.llibres.first { it.nomFitxer == "Canigo.epub" }
        // The note has a tab and a newline, and must come back unchanged on B after a round trip
        // through the shared folder.
        bibA.anotacions.nova(canigo, TipusAnotacio.CITA, 1, 0, 5, "Lo matí", ColorCita.BLAU, "nota\tamb\ntabulador")
        bibA.desaProgres(canigo, 2, 0, 0.5f)
        Sincronitzacio.sincronitza(bibA)
        canviaA(a, b)
        Sincronitzacio.carpeta = compartida.path
        val bibB = biblioteca()
        // The first sync on B imports what A wrote, and reports it with a message starting S'han
        // afegit.
        assertTrue(Sincronitzacio.sincronitza(bibB).startsWith("S'han afegit"))
        assertEquals("nota\tamb\ntabulador", bibB.anotacions.totes.single().nota)
        assertEquals(2, bibB.progres.getValue(canigo.cami).posicio)
        // The 5 ms pause makes B's next save later than A's, and after the next switch A must take
        // B's position 3.
        Thread.sleep(5)
        bibB.desaProgres(canigo, 3, 0, 0.75f)
        Sincronitzacio.sincronitza(bibB)
        // B's data goes back to folder B, and A's saved data, including its earlier sync state, is
        // restored.
        canviaA(b, a)
        val bibA2 = biblioteca()
        Sincronitzacio.sincronitza(bibA2)
        assertEquals(3, bibA2.progres.getValue(canigo.cami).posicio)
        // Una segona sincronització no dobla res.
        assertEquals("", Sincronitzacio.sincronitza(bibA2))
        assertEquals(1, bibA2.anotacions.totes.size)
    }

    @Test fun dialegTriaCarpetaSincronitzaIDesconnecta() {
        val bib = biblioteca()
        app.mostra { DialegSincronitzacio(bib) { } }
        app.onNodeWithText("Tria carpeta").toca()
        app.waitForIdle()
        val demanat = shadowOf(app.activity).nextStartedActivityForResult
        // No picker is shown: Robolectric records the started activity, and the test answers it
        // with a tree URI for primary:Núvol, which the dialog resolves to the Núvol folder on
        // external storage.
        shadowOf(app.activity).receiveResult(demanat.intent, android.app.Activity.RESULT_OK,
            Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Núvol")))
        app.espera("Núvol")
        // La carpeta queda desada (sincro.txt) per a la propera arrencada.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Núvol").path, Sincronitzacio.carpeta)
        assertTrue(File(dades, "sincro.txt").readText().endsWith("Núvol"))
        app.onNodeWithText("Sincronitza ara").toca()
        // Sync now writes the progress file into the data subfolder inside the chosen folder.
        assertTrue(File(Environment.getExternalStorageDirectory(), "Núvol/Lectura Xoriguer - dades/progres.tsv").exists())
        app.onNodeWithText("Desconnecta").toca()
        assertNull(Sincronitzacio.carpeta)
    }

    @Test fun comprovacioDActualitzacions() = runBlocking {
        // The stub's stored record offers 0.8.0.
        assertEquals("0.8.0", Actualitzacions.comprova(true)?.versio)
        servidor.versio = """{"versio": "0.7.3", "notes": "", "baixada": "", "pagina": ""}"""
        assertNull(Actualitzacions.comprova(true))
        servidor.versio = """{"versio": "0.7.10"}"""
        // The installed version sits between 0.7.3 and 0.7.10, so 0.7.3 and 0.6.9 give null.
        // 0.7.10 counts as newer only because version parts are compared as numbers (10 > 3); a
        // missing notes field is accepted.
        assertEquals("0.7.10", Actualitzacions.comprova(true)?.versio)
        servidor.versio = """{"versio": "0.6.9"}"""
        assertNull(Actualitzacions.comprova(true))
        servidor.close()
        // With the server closed, comprova throws instead of returning null.
        assertTrue(runCatching { Actualitzacions.comprova(true) }.isFailure)
    }

    @Test fun dialegQuantAOfereixLaBaixada() {
        app.mostra { DialegQuantA({ }, { }) }
        app.onNodeWithText("Comprova actualitzacions").toca()
        app.espera("Hi ha la versió 0.8.0.")
        app.onNodeWithText("Baixa la 0.8.0").toca()
        // The download button opens the APK address from the version record.
        assertEquals("https://lector.example/baixa/lectura-0.8.0.apk", shadowOf(app.activity).nextStartedActivity.dataString)
        servidor.versio = """{"versio": "0.7.3"}"""
        app.onNodeWithText("Comprova actualitzacions").toca()
        app.espera("Tens la versió més nova.")
    }

    @Test fun lAvisDeVersioNovaEsPotAmagar() {
        val bib = biblioteca()
        // La comprovació es fa un cop per execució; una prova anterior del procés pot haver-la feta.
        runBlocking { Actualitzacions.comprova(true) }
        app.mostra { BibliotecaPantalla(bib, { }, { }) }
        app.espera("Hi ha una versió nova: 0.8.0")
        app.onNodeWithText("Hi ha una versió nova: 0.8.0").toca()
        app.espera("Novetats de la versió 0.8.0")
        app.onNodeWithText("Baixa-la").toca()
        app.onNodeWithText("×").toca()
        // Closing the notice stores the ignored version, so the banner stays hidden for 0.8.0
        // only.
        assertEquals("0.8.0", Actualitzacions.ignorada)
        app.mostra { BibliotecaPantalla(bib, { }, { }) }
        app.onNodeWithText("Hi ha una versió nova", substring = true).assertDoesNotExist()
        // A newer 0.9.0 brings the banner back despite the ignored 0.8.0, once comprova has run
        // again.
        servidor.versio = """{"versio": "0.9.0"}"""
        runBlocking { Actualitzacions.comprova(true) }
        app.mostra { BibliotecaPantalla(bib, { }, { }) }
        app.espera("Hi ha una versió nova: 0.9.0")
    }
}
