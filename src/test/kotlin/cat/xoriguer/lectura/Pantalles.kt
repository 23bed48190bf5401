package cat.xoriguer.lectura

import androidx.activity.compose.setContent
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias ReglaApp = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Posa [contingut] a l'activitat en lloc de l'App, amb la plataforma ja iniciada. */
fun ReglaApp.mostra(contingut: @Composable () -> Unit) {
    // Una clau nova cada cop: la pantalla es construeix de nou, com quan l'App canvia de llibre.
    val clau = Any()
    runOnUiThread { activity.setContent { key(clau) { contingut() } } }
    waitForIdle()
}

/** La veu del sistema s'ha iniciat (el que fa el dispositiu en respondre a TextToSpeech). */
fun veuIniciada(): TextToSpeech {
    // Plataforma.veu es crea una sola vegada per procés, i pot venir d'una prova anterior.
    val tts = VeuAndroid::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(Plataforma.veu) as TextToSpeech
    shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    return tts
}

/** Espera que [text] aparegui (les feines en segon pla, com l'escaneig, van pel seu compte). */
fun ReglaApp.espera(text: String, substring: Boolean = true) =
    waitUntil(30_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Toca el node per l'acció semàntica, sense injectar gestos (que fallen fora de la pantalla). */
fun SemanticsNodeInteraction.toca() = performSemanticsAction(SemanticsActions.OnClick)

/** Un xip de filtre (FilterChip) pel seu text. */
fun ReglaApp.xip(text: String) =
    onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))

/** Porta a la vista l'element [text] de la llista (els que no es veuen no es componen). */
fun SemanticsNodeInteractionsProvider.desplacaFins(text: String) =
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
