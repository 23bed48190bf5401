package cat.xoriguer.lectura.pantalles

/**
 * Criteris d'agrupació.
 *
 * @property nom el nom visible.
 */
enum class Grup(val nom: String) {
    /**
     * CAP means no grouping; nom holds the label shown for each option.
     */
    CAP("Sense agrupar"),
    AUTOR("Per autor"),
    SERIE("Per sèrie"),
    FORMAT("Per format"),
    CARPETA("Per carpeta"),
    COLLECCIO("Per col·lecció"),
}
