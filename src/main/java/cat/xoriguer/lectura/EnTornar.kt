package cat.xoriguer.lectura

/**
 * Acció que s'executa cada cop que l'activitat torna a primer pla (onResume).
 */
object EnTornar {
    /**
     * MainActivity.onResume invokes this after re-initialising Plataforma; while null, nothing
     * runs.
     */
    var accio: (() -> Unit)? = null
}
