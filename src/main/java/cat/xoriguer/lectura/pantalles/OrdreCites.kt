package cat.xoriguer.lectura.pantalles

/** Criteris d’ordenació de les cites. */
enum class OrdreCites(val nom: String) {
    /**
     * Declaration order fixes ordinal values, so moving entries changes them.
     */
    RECENTS("Més recents"),
    LLIBRE("Per llibre"),
    COLOR("Per color")
}
