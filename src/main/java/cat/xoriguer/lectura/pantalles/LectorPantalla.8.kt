package cat.xoriguer.lectura.pantalles

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cat.xoriguer.lectura.FitxerTrobat
import cat.xoriguer.lectura.tema.TemaLectura
import cat.xoriguer.lectura.tema.Xoriguer

// Each helper passes a copy of Ajustos with one setting changed to onChange.
private fun panellAjustosOn(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(actiu = true)) }

private fun panellAjustosOff(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(actiu = false)) }

private fun panellAjustosEfecte(onChange: (Ajustos) -> Unit, ajustos: Ajustos, efecte: Efecte) { onChange(ajustos.copy(efecte = efecte)) }

/**
 * Toggles flip the current value, so applying one twice restores the original, unlike the on and
 * off helpers, which set a fixed value.
 */
private fun panellAjustosFletxes(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(fletxes = !ajustos.fletxes)) }

private fun panellAjustosVolum(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(volum = !ajustos.volum)) }

private fun panellAjustosDuesPagines(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(duesPagines = !ajustos.duesPagines)) }

private fun panellAjustosSagnat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(sagnat = !ajustos.sagnat)) }

private fun panellAjustosGuionat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(guionat = !ajustos.guionat)) }

private fun panellAjustosTema(onChange: (Ajustos) -> Unit, ajustos: Ajustos, lectura: TemaLectura) { onChange(ajustos.copy(lectura = lectura)) }

private fun panellAjustosAuto(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(auto = !ajustos.auto)) }

// Changing a slider value also switches the automatic mode off.
private fun panellAjustosFloat1(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(velocitat = f, auto = false)) }

private fun panellAjustosFloat2(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(aclaparament = f, auto = false)) }

/**
 * toInt() truncates toward zero, so a slider value of 2.7 gives 2 columns; only whole steps on the
 * slider land exactly on the count shown.
 */
private fun panellAjustosInt(onChange: (Ajustos) -> Unit, ajustos: Ajustos, f: Float) { onChange(ajustos.copy(columnes = f.toInt(), auto = false)) }

private fun panellAjustosSerif(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(familia = "serif")) }

private fun panellAjustosSans(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(familia = "sans")) }

private fun panellAjustosMono(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(familia = "mono")) }

/**
 * familia then holds the found file's path rather than one of the keywords "serif", "sans" or
 * "mono", so anything reading familia must accept both forms.
 */
private fun panellAjustosTrobat(onChange: (Ajustos) -> Unit, ajustos: Ajustos, trobat: FitxerTrobat) { onChange(ajustos.copy(familia = trobat.cami)) }

private fun panellAjustosJustificat(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(justificat = !ajustos.justificat)) }

private fun panellAjustosPassaPagina(onChange: (Ajustos) -> Unit, ajustos: Ajustos) { onChange(ajustos.copy(passaPagina = !ajustos.passaPagina)) }

@Composable
private fun Modifier.verticalScrollSiCal(): Modifier = this.then(Modifier.verticalScroll(rememberScrollState()))

@Composable private fun colorsSlider(): SliderColors = SliderDefaults.colors(
  thumbColor = Xoriguer.taronja,
  activeTrackColor = Xoriguer.taronja,
  inactiveTrackColor = Xoriguer.ui3,
)

@Composable
private fun Fila(nom: String, valor: String, control: @Composable () -> Unit) {
  Column {
    Row {
      // weight(1f) takes the spare width, pushing the value to the right edge of the row.
      Text(nom, color = Xoriguer.mut, fontSize = 12.sp, modifier = Modifier.weight(1f))
      Text(valor, color = Xoriguer.crema, fontSize = 12.sp)
    }
    control()
  }
}
