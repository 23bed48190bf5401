package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.Plataforma
import cat.xoriguer.lectura.dades.Biblioteca
import cat.xoriguer.lectura.tema.Xoriguer

// Dialog that lists the library's book folders and lets the user remove them.
@Composable
private fun DialegCarpetes(biblioteca: Biblioteca, tanca: () -> Unit) {
    // Any coroutine started in this scope by carpetesAccio is cancelled when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = tanca,
        confirmButton = { TextButton(onClick = tanca) { Text("Fet") } },
        dismissButton = {
            TextButton(onClick = { carpetesAccio(scope, biblioteca) }) {
                // The same carpetesAccio call runs either way, so only the label tells the user
                // which behaviour to expect on this platform.
                Text(if (Plataforma.carpetesDisponible) "Escull carpeta" else "Com afegir carpetes?")
            }
        },
        title = { Text("Carpetes amb llibres") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The downloads note below still shows when the list is empty.
                if (biblioteca.carpetes.isEmpty()) {
                    Text("Encara no n'hi ha cap.", color = Xoriguer.mut)
                }
                biblioteca.carpetes.forEach { nom ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Null description marks the icon as decorative, since the name next to it
                        // is what gets read.
                        Icon(Icons.Default.Folder, null, Modifier.size(18.dp), tint = Xoriguer.taronja)
                        Spacer(Modifier.width(8.dp))
                        // Weight gives the name the leftover width, so a long path is cut to two
                        // lines instead of pushing the remove button off the row.
                        Text(nom, Modifier.weight(1f),
                             fontSize = 13.sp, maxLines = 2,
                             overflow = TextOverflow.Ellipsis)
                        IconButton(onClick = { biblioteca.treuCarpeta(nom) }) {
                            Icon(Icons.Default.Close, "Treu")
                        }
                    }
                }
                // Shown outside the list because this folder is not in carpetes and has no remove
                // button.
                Text(
                    "També es miren sempre els llibres baixats: ${Plataforma.carpetaBaixades()}",
                    color = Xoriguer.mut, fontSize = 11.sp
                )
            }
        },
        containerColor = Xoriguer.ui,
    )
}
