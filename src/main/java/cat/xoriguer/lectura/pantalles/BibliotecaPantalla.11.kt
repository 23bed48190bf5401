package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.dades.Biblioteca
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Lògica del diàleg de carpetes: torna a carregar la biblioteca en segon pla.
private fun CoroutineScope.dialegCarpetesCarrega(biblioteca: Biblioteca) {
    // Returns without waiting; the scan's job belongs to this scope.
    launch {
        biblioteca.escaneja()
    }
}
