package cat.xoriguer.lectura.pantalles

import androidx.compose.runtime.MutableState

internal class PosicioLambda(val posicioDelegate: MutableState<Pair<Int, Int>>) : suspend (Pair<Int, Int>) -> Unit {
    // A negative second value is turned into -value - 1; otherwise the offset becomes 0.
    override suspend fun invoke(s: Pair<Int, Int>) {
        // Example: (5, -3) becomes (5, 2), and (5, 4) becomes (5, 0).
        val (m, d) = s; posicioDelegate.value = Pair(m, if (d >= 0) 0 else -d - 1) }
}
