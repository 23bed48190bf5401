package cat.xoriguer.lectura.dades

/** Control de les tecles de volum compartit entre el lector i la UI. */
object ControlTecles {
    /** Gestor de la tecla de volum; null si no n'hi ha cap. */
    var volum: ((pujar: Boolean) -> Boolean)? = null
}
