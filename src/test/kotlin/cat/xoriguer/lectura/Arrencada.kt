package cat.xoriguer.lectura

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cat.xoriguer.lectura.stubs.ServidorProves
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * L'arrencada de l'app (la comanda del README): MainActivity sota Robolectric, com la llança el
 * llançador, amb el servidor de proves de stubs/ i uns quants llibres a l'emmagatzematge; desa una
 * captura de la pantalla a target/pantalla.png. Amb -Dlectura.obre=NOM (un dels llibres posats)
 * l'obre amb un intent ACTION_VIEW file:.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Arrencada {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createEmptyComposeRule()

    @Test fun arrenca() {
        ServidorProves().activa().use {
            Mostres.posa(it)
            val obre = System.getProperty("lectura.obre")?.takeIf { n -> n.isNotBlank() }
            val intent = if (obre != null) Intent(Intent.ACTION_VIEW, Uri.fromFile(File(Mostres.carpeta, obre)))
                .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            else Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(intent).use { escenari ->
                // La biblioteca mostra els llibres posats (o el lector, la primera pàgina del llibre obert).
                app.waitUntil(20_000) {
                    app.onAllNodes(hasText(if (obre != null) "Pàgina 1 de" else "Canigó", substring = true)).fetchSemanticsNodes().isNotEmpty()
                }
                // I que ja no carrega res (la pàgina d'un PDF es dibuixa en segon pla).
                app.waitUntil(20_000) {
                    app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
                }
                app.waitForIdle()
                escenari.onActivity { a ->
                    val vista = a.window.decorView
                    val imatge = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
                    vista.draw(Canvas(imatge))
                    File("target").mkdirs()
                    File("target/pantalla.png").outputStream().use { imatge.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
