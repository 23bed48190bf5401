package cat.xoriguer.lectura.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Els recursos de Compose de l'app (les imatges i la lletra de
 * src/main/assets/composeResources/cat.xoriguer.lectura.res/), com els declara el
 * generador de recursos de Compose Multiplatform.
 */
object Res {
    object drawable
    object font
}

private const val CARPETA = "composeResources/cat.xoriguer.lectura.res/"

@OptIn(InternalResourceApi::class)
private fun imatge(nom: String) =
    DrawableResource("drawable:$nom", setOf(ResourceItem(setOf(), "${CARPETA}drawable/$nom.png", -1, -1)))

@OptIn(InternalResourceApi::class)
private val montserratExtrabold =
    FontResource("font:montserrat_extrabold",
        setOf(ResourceItem(setOf(), "${CARPETA}font/montserrat_extrabold.ttf", -1, -1)))

private val imatgeLogo = imatge("logo")
private val imatgeIcona = imatge("icona")

val Res.drawable.logo: DrawableResource get() = imatgeLogo
val Res.drawable.icona: DrawableResource get() = imatgeIcona
val Res.font.montserrat_extrabold: FontResource get() = montserratExtrabold
