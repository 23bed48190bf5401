package cat.xoriguer.lectura.pantalles

/** Una pàgina: els trossos que hi caben. */
data class Pagina(val trossos: List<Tros>)

/** El tros d'un bloc que cau en una pàgina: del caràcter [ini] (inclòs) a [fi] (exclòs). */
data class Tros(val bloc: Int, val ini: Int, val fi: Int)
