package cat.xoriguer.lectura

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IniciTest {
    @get:Rule(order = 0) val entorn = Entorn()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun arrencaIMostraLaBiblioteca() {
        app.waitForIdle()
        app.onNodeWithContentDescription("Cites").assertExists()
        app.onNodeWithText("No s'ha trobat cap llibre", substring = true).assertExists()
    }
}
