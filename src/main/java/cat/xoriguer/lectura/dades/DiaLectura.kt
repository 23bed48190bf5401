package cat.xoriguer.lectura.dades

/** Temps i pàgines llegides durant un dia. */
data class DiaLectura(val segons: Long = 0, val pagines: Int = 0)
