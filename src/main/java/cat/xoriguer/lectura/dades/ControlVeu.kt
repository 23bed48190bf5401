package cat.xoriguer.lectura.dades

/** Pont entre la locució i la UI per poder aturar la veu. */
object ControlVeu {
    /** Atura la locució; null si no n'hi ha cap d'activa. */
    var atura: (() -> Unit)? = null
}
