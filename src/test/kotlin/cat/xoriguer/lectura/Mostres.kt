package cat.xoriguer.lectura

import android.os.Environment
import cat.xoriguer.lectura.stubs.ServidorProves
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage

/** Llibres de mostra a l'emmagatzematge extern, fets amb les dades del servidor de proves. */
object Mostres {
    val carpeta: File get() = File(Environment.getExternalStorageDirectory(), "Llibres").apply { mkdirs() }

    /** Un EPUB de debò amb el títol, l'autor i els paràgrafs d'un llibre de stubs/dades. */
    fun epub(servidor: ServidorProves, id: String, nom: String): File =
        File(carpeta, nom).apply { writeBytes(servidor.epub(servidor.llibres.first { it.id == id })) }

    fun txt(nom: String, text: String): File = File(carpeta, nom).apply { writeText(text) }

    fun pdf(nom: String, pagines: Int): File = File(carpeta, nom).also { f ->
        PDDocument().use { d -> repeat(pagines) { d.addPage(PDPage()) }; d.save(f) }
    }

    /** Els llibres que la comanda d'arrencada posa al seu lloc. */
    fun posa(servidor: ServidorProves): List<File> = listOf(
        epub(servidor, "201", "Canigo.epub"),
        epub(servidor, "105", "Moby_Dick.epub"),
        txt("Notes_de_viatge.txt", "Capítol 1\n\nVam sortir de bon matí.\n\nEl camí era llarg."),
        pdf("Mapa.pdf", 2),
    )
}
