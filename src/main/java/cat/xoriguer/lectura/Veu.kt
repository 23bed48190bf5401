package cat.xoriguer.lectura

/** El sintetitzador de veu de la plataforma. */
interface Veu {
    /** Cert quan el sintetitzador s'ha iniciat i pot parlar. */
    val disponible: Boolean

    /** Obre (activa = true) o tanca la sessió de lectura en veu, amb el títol del llibre. */
    fun sessio(activa: Boolean, titol: String? = null)

    /** Diu [text]; [fet] rep true si s'ha dit fins al final, false si ha fallat. */
    fun parla(text: String, idioma: String, velocitat: Float, fet: (Boolean) -> Unit)

    fun atura()
}
