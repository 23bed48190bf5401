package cat.xoriguer.lectura.pantalles

import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca

/** Tria una carpeta i, si se n'ha triat alguna, l'afegeix a la biblioteca. */
internal suspend fun triaCarpetaAfegeix(bib: Biblioteca) {
    // A cancelled pick returns null and adds no folder.
    Plataforma.triaCarpeta()?.let { bib.afegeixCarpeta(it) }
}
