/*
 * Checks that scanning an added folder walks into subfolders, keeps only files of a known book
 * format and builds each title from the file name. Plataforma is started on a Robolectric activity
 * before each test.
 */
package cat.xoriguer.lectura.dades

import android.app.Activity
import cat.xoriguer.lectura.Plataforma
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BibliotecaTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun inicia() {
        Plataforma.inicia(Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    @Test fun escanejaTrobaElsLlibresPerFormat() = runBlocking {
        val carpeta = tmp.newFolder("llibres")
        carpeta.resolve("El_quadern_gris.txt").writeText("Primer paràgraf.\n\nSegon paràgraf.")
        // The unknown extension must be skipped, which is why the expected set holds only two
        // names.
        carpeta.resolve("notes.xyz").writeText("no és un llibre")
        carpeta.resolve("sub").mkdir()
        // Placed one level down to show that the scan descends into subfolders.
        carpeta.resolve("sub/Tirant.rtf").writeText("{\\rtf1 Tirant lo Blanc}")
        val bib = Biblioteca()
        bib.afegeixCarpeta(carpeta.path)
        bib.escaneja()
        val perNom = bib.llibres.associateBy { it.nomFitxer }
        assertEquals(setOf("El_quadern_gris.txt", "Tirant.rtf"), perNom.keys)
        assertEquals(Format.TXT, perNom.getValue("El_quadern_gris.txt").format)
        // The underscores of the file name become spaces in the title.
        assertEquals("El quadern gris", perNom.getValue("El_quadern_gris.txt").titol)
        assertEquals(Format.RTF, perNom.getValue("Tirant.rtf").format)
    }
}
