package cat.xoriguer.lectura.pantalles

/** Una pàgina: els trossos que hi caben. */
data class Pagina(val trossos: List<Tros>)
