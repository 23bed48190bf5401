package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.res.Res
import cat.xoriguer.lectura.res.logo
import cat.xoriguer.lectura.tema.Xoriguer
import org.jetbrains.compose.resources.painterResource

/** Coberta amb nom del llibre. */
@Composable
private fun PosterLlibre(llibre: Llibre, modifier: Modifier = Modifier) {
    Column(modifier) {
        // Read books are drawn at 0.6 alpha, and the border keeps the cover's edge visible when it
        // fades.
        Image(
            painter = rememberCobertaLlibre(llibre),
            contentDescription = llibre.nomNet,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (llibre.llegit) 0.6f else 1f)
                .border(1.dp, Xoriguer.text.copy(alpha = 0.7f))
        )
        // A read title is struck through, muted and normal weight, while an unread one is bold.
        Text(
            text = llibre.nomNet,
            color = if (llibre.llegit) Xoriguer.mutLlegit else Xoriguer.text,
            textDecoration = if (llibre.llegit) TextDecoration.LineThrough else null,
            fontWeight = if (llibre.llegit) FontWeight.Normal else FontWeight.Bold,
            fontSize = 12.sp,
            lineHeight = 14.sp,
        )
    }
}

@Composable
private fun Buit(missatge: String, boto: String? = null, accio: () -> Unit = {}) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo has a null description, so accessibility services skip it and the message is
        // what gets read.
        Image(painterResource(Res.drawable.logo), null, Modifier.size(220.dp))
        Spacer(Modifier.height(16.dp))
        Text(missatge, color = Xoriguer.mut, textAlign = TextAlign.Center, fontFamily = FontFamily.Serif)
        // The spacer sits inside this check, so a message without a button leaves no empty gap
        // below the text.
        if (boto != null) {
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = accio,
                colors = ButtonDefaults.buttonColors(containerColor = Xoriguer.taronja, contentColor = Xoriguer.fons)
            ) { Text(boto, fontWeight = FontWeight.Bold) }
        }
    }
}
