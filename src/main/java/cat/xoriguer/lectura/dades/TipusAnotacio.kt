package cat.xoriguer.lectura.dades

/** Tipus d'anotació: cita o marcador. */
enum class TipusAnotacio { CITA, MARCADOR }
