/*
 * Hosts the Compose App and connects it to platform hooks. When Plataforma asks for a folder, the
 * system tree picker opens and its result comes back through a CompletableDeferred. Volume keys go
 * to ControlTecles.volum, and each resume runs EnTornar.accio.
 */
package cat.xoriguer.lectura

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import cat.xoriguer.lectura.dades.ControlTecles
import kotlinx.coroutines.CompletableDeferred

class MainActivity : ComponentActivity() {
    private var esperantCarpeta: CompletableDeferred<String?>? = null
    /**
     * The callback completes the deferred stored at launch, then clears it.
     */
    private val triaCarpeta = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri -> esperantCarpeta?.complete(Plataforma.camiDeArbre(uri)); esperantCarpeta = null }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.BLACK),
            navigationBarStyle = SystemBarStyle.dark(Color.BLACK),
        )
        super.onCreate(savedInstanceState)
        XoriguerObliga.comprova(this, "lectura")
        Plataforma.inicia(this)
        Plataforma.demanaCarpeta = { pendent ->
            esperantCarpeta = pendent
            triaCarpeta.launch(null)
        }
        // Only a VIEW intent with a file-scheme URI yields a path; anything else passes null to
        // App.
        val fitxerObert = intent
            ?.takeIf { it.action == Intent.ACTION_VIEW }
            ?.data
            ?.takeIf { it.scheme == "file" }
            ?.path
        activaMenuText()
        setContent { App(fitxerObert) }
    }

    // Els botons de volum es passen a ControlTecles.volum (true = pujar) si hi ha un gestor.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume up maps to true and volume down to false; other keys give null and go straight to
        // super.
        val dreta = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> true
            KeyEvent.KEYCODE_VOLUME_DOWN -> false
            else -> null
        }
        if (dreta != null && ControlTecles.volum?.invoke(dreta) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume key-ups are consumed whenever a handler exists, even if onKeyDown passed the
        // key-down on.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            ControlTecles.volum != null
        ) return true
        return super.onKeyUp(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Registers the activity with Plataforma again before EnTornar.accio runs.
        Plataforma.inicia(this)
        EnTornar.accio?.invoke()
    }
}
