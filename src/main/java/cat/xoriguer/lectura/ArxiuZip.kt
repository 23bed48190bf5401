package cat.xoriguer.lectura

/** Un arxiu zip: llista d'entrades i lectura. */
interface ArxiuZip {
    /**
     * Entry names; each can be passed to llegeix.
     */
    val noms: List<String>
    fun llegeix(nom: String): ByteArray?
    fun tanca()
}
