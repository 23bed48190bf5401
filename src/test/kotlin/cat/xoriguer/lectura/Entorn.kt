package cat.xoriguer.lectura

import android.app.AppOpsManager
import android.content.pm.ProviderInfo
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/**
 * Prepara l'amfitrió abans que l'activitat arrenqui: Robolectric no crea els proveïdors del
 * manifest, i els recursos de Compose necessiten el seu. Amb [permis], l'usuari ja ha donat
 * l'accés a tots els fitxers.
 */
class Entorn(private val permis: Boolean = true) : ExternalResource() {
    override fun before() {
        Robolectric.buildContentProvider(AndroidContextProvider::class.java)
            .create(ProviderInfo().apply { authority = "cat.xoriguer.lectura.resources.AndroidContextProvider" })
        // Environment.isExternalStorageManager mira el primer volum extern.
        ShadowEnvironment.addExternalDir("emulated")
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        shadowOf(context.packageManager).setPackagesForUid(Process.myUid(), context.packageName)
        if (permis) donaPermisFitxers()
    }

    companion object {
        fun donaPermisFitxers() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        }
    }
}
