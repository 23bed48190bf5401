/*
 * Reading aloud runs through Android's TextToSpeech. Each parla call stores its callback under a
 * fresh utterance id, and the engine's progress listener reports the outcome through acaba. acaba
 * posts to the main looper and removes the callback there, so each callback runs at most once.
 * atura empties the pending map before stopping the engine. sessio only shows or cancels one
 * ongoing low-importance notification that carries the book title.
 */
package cat.xoriguer.lectura

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/** [Veu] sobre el TextToSpeech d'Android. Les respostes arriben al fil principal. */
class VeuAndroid(private val context: Context) : Veu {
    private val principal = Handler(Looper.getMainLooper())
    /**
     * Callbacks waiting for their utterance, keyed by id; every access locks the map itself.
     */
    private val pendents = HashMap<String, (Boolean) -> Unit>()
    private var comptador = 0

    override var disponible = false
        private set

    /**
     * disponible stays false until the init callback reports SUCCESS, and parla does not check it
     * before speaking.
     */
    private val tts: TextToSpeech = TextToSpeech(context) { estat ->
        disponible = estat == TextToSpeech.SUCCESS
    }.apply {
        setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) {}
            override fun onDone(id: String) = acaba(id, true)
            @Deprecated("Deprecated in Java")
            override fun onError(id: String) = acaba(id, false)
            override fun onError(id: String, codi: Int) = acaba(id, false)
        })
    }

    private fun acaba(id: String, fet: Boolean) {
        // The removal happens inside the posted block, so an id that atura cleared in the meantime
        // yields null and nothing is invoked.
        principal.post { synchronized(pendents) { pendents.remove(id) }?.invoke(fet) }
    }

    override fun parla(text: String, idioma: String, velocitat: Float, fet: (Boolean) -> Unit) {
        if (idioma.isNotBlank()) tts.setLanguage(Locale.forLanguageTag(idioma))
        tts.setSpeechRate(velocitat)
        // Ids count up per instance: for example, the third call uses "lectura-3".
        val id = "lectura-${++comptador}"
        synchronized(pendents) { pendents[id] = fet }
        // QUEUE_FLUSH drops whatever was still being spoken. If speak refuses the utterance, the
        // callback still receives false, posted like any engine result.
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) acaba(id, false)
    }

    override fun atura() {
        // Clearing first means any result reported later for the stopped utterance finds no
        // callback.
        synchronized(pendents) { pendents.clear() }
        tts.stop()
    }

    /** Mentre dura la sessió, una notificació diu quin llibre es llegeix. */
    override fun sessio(activa: Boolean, titol: String?) {
        // Without a NotificationManager, both opening and closing a session do nothing.
        val gestor = context.getSystemService(NotificationManager::class.java) ?: return
        if (!activa) {
            gestor.cancel(NOTIFICACIO)
            return
        }
        Plataforma.demanaNotificacions()
        gestor.createNotificationChannel(
            NotificationChannel(CANAL, "Lectura en veu", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(context, CANAL)
            .setSmallIcon(R.drawable.splash_icona)
            .setContentTitle("Lectura en veu")
            .setContentText(titol ?: "")
            .setOngoing(true)
            .build()
        // A notify call that throws is swallowed, so the session still opens without its
        // notification.
        runCatching { gestor.notify(NOTIFICACIO, n) }
    }

    private companion object {
        const val CANAL = "veu"
        const val NOTIFICACIO = 1
    }
}
