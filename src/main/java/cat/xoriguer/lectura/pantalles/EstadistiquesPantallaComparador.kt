package cat.xoriguer.lectura.pantalles

import java.util.Comparator

/**
 * Ordena les entrades pel valor, de més gran a més petit.
 */
class EstadistiquesPantallaComparador<T> : Comparator<Map.Entry<T, Long?>> {
    /**
     * Arguments are swapped for descending order, so entries with null values sort last.
     */
    override fun compare(o: Map.Entry<T, Long?>, o1: Map.Entry<T, Long?>): Int
            = compareValues(o1.value, o.value)
}
