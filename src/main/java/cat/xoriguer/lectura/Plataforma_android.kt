/*
 * Runs accio on the system back action while actiu is true.
 */
package cat.xoriguer.lectura

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
fun GestorEnrere(actiu: Boolean, accio: () -> Unit) = BackHandler(actiu, accio)
