package cat.xoriguer.lectura

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.graphics.pdf.PdfRenderer
import android.provider.DocumentsContract
import android.provider.Settings
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import java.io.File
import java.lang.ref.WeakReference
import java.util.zip.ZipFile
import kotlinx.coroutines.CompletableDeferred

/**
 * Capa de plataforma, versió Android: accés al sistema de fitxers, PDF amb
 * [PdfRenderer], zip amb [java.util.zip.ZipFile] i dades desades en fitxers interns.
 */
object Plataforma {

    val nom = "Android"

    private lateinit var app: Context
    /**
     * Held weakly so a destroyed activity is not kept alive; calls that need it do nothing once it
     * is gone.
     */
    private var activitat = WeakReference<Activity?>(null)

    /**
     * Must run before veu, llegeixDada, desaDada or tePermisFitxers, or the lateinit app throws.
     */
    fun inicia(a: Activity) {
        app = a.applicationContext
        activitat = WeakReference(a)
    }

    val veu: Veu by lazy { VeuAndroid(app) }

    fun carpetesPerDefecte(): List<String> =
        listOf(Environment.getExternalStorageDirectory().absolutePath)

    /**
     * Returns an empty list when the folder does not exist. The walk stops at profunditat levels
     * below the root.
     */
    fun llistaFitxers(carpeta: String, profunditat: Int = 8): List<FitxerTrobat> {
        val arrel = File(carpeta)
        if (!arrel.isDirectory) return emptyList()
        val trobats = ArrayList<FitxerTrobat>()
        arrel.walkTopDown()
            .maxDepth(profunditat)
            .onEnter { dir ->
                // No entrem a carpetes ocultes (.algo) ni a les que es diuen "Android".
                !dir.name.startsWith(".") && dir.name != "Android"
            }
            .filter { it.isFile }
            .forEach { f -> trobats += FitxerTrobat(f.absolutePath, f.name, f.length(), f.lastModified()) }
        return trobats
    }

    fun existeix(cami: String) = File(cami).exists()

    fun llegeix(cami: String): ByteArray = File(cami).readBytes()

    fun obreZip(cami: String): ArxiuZip? =
        runCatching { ZipAndroid(ZipFile(cami)) }.getOrNull()

    fun obrePdf(cami: String): DocumentPdf? = runCatching {
        val pfd = ParcelFileDescriptor.open(File(cami), ParcelFileDescriptor.MODE_READ_ONLY)
        // El renderitzador tanca el descriptor en tancar-se; si no arriba a obrir-se, es tanca aquí.
        PdfAndroid(try { PdfRenderer(pfd) } catch (e: Exception) { pfd.close(); throw e })
    }.getOrNull()

    /**
     * Returns null when nothing has been saved under that name.
     */
    fun llegeixDada(nom: String): String? {
        val f = File(app.filesDir, nom)
        return if (f.exists()) f.readText() else null
    }

    fun desaDada(nom: String, text: String) {
        File(app.filesDir, nom).writeText(text)
    }

    /**
     * Indica si l'app pot llegir els fitxers de l'emmagatzematge extern: a partir
     * d'Android 11 cal l'accés a tots els fitxers; abans, el permís de lectura.
     */
    fun tePermisFitxers(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
        }

    fun demanaPermisFitxers() {
        val a = activitat.get() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${a.packageName}"))
            // If the per-app settings screen cannot be opened, the general all-files access screen
            // is opened instead.
            runCatching { a.startActivity(intent) }.onFailure {
                a.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
            }
        } else {
            // Request codes 1 and 2 tell file and notification permission results apart.
            a.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1)
        }
    }

    /** Obre el selector de carpeta; la ruta triada completa el valor rebut. */
    internal var demanaCarpeta:
        ((CompletableDeferred<String?>) -> Unit)? = null

    /** Cert quan hi ha un selector de carpeta registrat (l'activitat l'ha preparat). */
    val carpetesDisponible: Boolean get() = demanaCarpeta != null

    suspend fun triaCarpeta(): String? {
        val espera = CompletableDeferred<String?>()
        // Without a registered picker this returns null at once; otherwise it suspends until the
        // picker completes espera.
        val demana = demanaCarpeta ?: return null
        demana(espera)
        return espera.await()
    }

    /**
     * Tradueix l'identificador d'un arbre de documents, del tipus
     * "primary:Documents/Lectura", a una ruta del sistema de fitxers.
     */
    internal fun camiDeArbre(uri: Uri?): String? {
        uri ?: return null
        // A URI that is not a document tree makes getTreeDocumentId throw, giving null.
        val doc = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
        // For example, "primary:Documents/Lectura" gives the external storage root plus
        // "/Documents/Lectura". "SD:Llibres" gives "/storage/SD/Llibres", and an id without ':'
        // gives just the volume root.
        val parts = doc.split(':', limit = 2)
        val volum = parts[0]
        val dins = parts.getOrElse(1) { "" }
        val arrel = if (volum == "primary") Environment.getExternalStorageDirectory().absolutePath
            else "/storage/$volum"
        return if (dins.isEmpty()) arrel else "$arrel/$dins"
    }

    private fun baixades(): File = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "Lectura Xoriguer")

    suspend fun descarrega(url: String): ByteArray = Jvm.descarrega(url)
    /**
     * Creates the folder if needed but returns the path even if creation fails.
     */
    fun carpetaBaixades(): String = baixades().apply { mkdirs() }.absolutePath

    fun carpetaFonts(): String =
        File(baixades(), "Fonts").apply { mkdirs() }.absolutePath

    fun escriu(cami: String, bytes: ByteArray) = Jvm.escriu(cami, bytes)
    fun creaCarpeta(cami: String) = Jvm.creaCarpeta(cami)
    fun reanomena(cami: String, nouNom: String) = Jvm.reanomena(cami, nouNom)
    fun mou(cami: String, carpeta: String) = Jvm.mou(cami, carpeta)
    fun esborra(cami: String) = Jvm.esborra(cami)

    /** Carrega un tipus de lletra des d'un fitxer; null si no es pot carregar. */
    fun font(cami: String): FontFamily? =
        runCatching { FontFamily(Font(File(cami))) }.getOrNull()

    fun extrems(cami: String, mida: Int): Pair<ByteArray, ByteArray>? = Jvm.extrems(cami, mida)
    fun diaLocal(): Int = Jvm.diaLocal()

    fun obreWeb(url: String) {
        val a = activitat.get() ?: return
        // Any failure to open the link, such as no app to handle it, is ignored.
        runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    fun demanaNotificacions() {
        val a = activitat.get() ?: return
        // Before API 33 notifications need no runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        }
    }
}
