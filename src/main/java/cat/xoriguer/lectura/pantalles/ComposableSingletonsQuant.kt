/*
 * Defines fixed Catalan text labels, each coloured from the Xoriguer theme. Each is an extension
 * on RowScope, so it can only be called where a RowScope receiver exists, such as a Material3
 * button's content lambda.
 */
package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cat.xoriguer.lectura.tema.Xoriguer

@Composable
internal fun RowScope.DownLabel() {
	// This is the only label set in bold; the others keep the font weight of the surrounding text
	// style.
	Text(
		text = "Baixa",
		color = Xoriguer.taronja,
		fontWeight = FontWeight.Bold
	)
}

@Composable
internal fun RowScope.NotNowLabel() {
	Text(
		text = "Ara no",
		color = Xoriguer.mut
	)
}

@Composable
internal fun RowScope.DownAgainLabel() {
	Text(
		text = "Baixa-la",
		color = Xoriguer.taronja
	)
}

@Composable
internal fun RowScope.VersionPageLabel() {
	Text(
		text = "Pàgina de la versió",
		color = Xoriguer.crema
	)
}

@Composable
internal fun RowScope.CloseLabel() {
	Text(
		text = "Tanca",
		color = Xoriguer.taronja
	)
}

@Composable
internal fun RowScope.CheckUpdateLabel() {
	Text(
		text = "Comprova si hi ha una versió nova",
		color = Xoriguer.crema
	)
}

@Composable
internal fun RowScope.SourceCodeLabel() {
	// SourceCodeLabel and OtherAppsLabel share the mut colour with NotNowLabel.
	Text(
		text = "Codi font",
		color = Xoriguer.mut
	)
}

@Composable
internal fun RowScope.OtherAppsLabel() {
	Text(
		text = "Altres apps Xoriguer",
		color = Xoriguer.mut
	)
}
