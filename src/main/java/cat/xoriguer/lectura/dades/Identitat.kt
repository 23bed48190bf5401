package cat.xoriguer.lectura.dades

/**
 * Identifica un fitxer per id, mida i data de modificació: si canvien,
 * el fitxer no correspon al registre.
 */
data class Identitat(val id: String, val mida: Long, val modificat: Long)
