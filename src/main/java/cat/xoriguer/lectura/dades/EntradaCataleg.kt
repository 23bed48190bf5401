package cat.xoriguer.lectura.dades

/** Una obra del catàleg que es pot descarregar. */
data class EntradaCataleg(
    val titol: String,
    val autor: String? = null,
    val resum: String? = null,
    /** Portada, si en té. */
    val portada: String? = null,
    /** Adreça de la baixada. */
    val baixada: String? = null,
    val extensio: String = "epub",
    /** Pàgina de l'obra, si n'hi ha. */
    val navega: String? = null,
    /** Idioma de l'obra, si se sap. */
    val idioma: String? = null,
)
