package cat.xoriguer.lectura.pantalles

/** Efectes en passar pàgina; [nom] és el nom visible. */
enum class Efecte(val nom: String) {
    GIRAR("Girar full"),
    LLISCAR("Lliscar"),
    CAP("Cap"),
    COBRIR("Cobrir"),
}
