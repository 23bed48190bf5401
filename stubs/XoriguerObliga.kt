// Substitut: la comprovació d'arrencada que el fabricant comparteix entre les seves apps no la
// serveix cap registre. Aquest substitut només té el membre que MainActivity crida; no fa cap
// clau ni pren cap decisió, i l'app continua.
package cat.xoriguer.lectura

import android.app.Activity

object XoriguerObliga {
    @Suppress("UNUSED_PARAMETER")
    fun comprova(activitat: Activity, app: String) = Unit
}
