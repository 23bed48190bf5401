package cat.xoriguer.lectura

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias ReglaApp = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Posa [contingut] a l'activitat en lloc de l'App, amb la plataforma ja iniciada. */
fun ReglaApp.mostra(contingut: @Composable () -> Unit) {
    runOnUiThread { activity.setContent(content = contingut) }
    waitForIdle()
}

/** Espera que [text] aparegui (les feines en segon pla, com l'escaneig, van pel seu compte). */
fun ReglaApp.espera(text: String, substring: Boolean = true) =
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Toca el node per l'acció semàntica, sense injectar gestos (que fallen fora de la pantalla). */
fun SemanticsNodeInteraction.toca() = performSemanticsAction(SemanticsActions.OnClick)

/** Un xip de filtre (FilterChip) pel seu text. */
fun ReglaApp.xip(text: String) =
    onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
