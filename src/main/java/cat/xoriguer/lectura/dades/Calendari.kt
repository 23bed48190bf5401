package cat.xoriguer.lectura.dades

/**
 * Dates del calendari sense dependències externes, calculades a partir
 * del nombre de dies des de l'època: dia 0 = 1970-01-01.
 */
object Calendari {
    private val MESOS = listOf(
        "gener", "febrer", "març", "abril", "maig", "juny",
        "juliol", "agost", "setembre", "octubre", "novembre", "desembre",
    )
    private val DIES = listOf("dl", "dt", "dc", "dj", "dv", "ds", "dg")

    /** (any, mes 1-12, dia) d'un nombre de dies des de l'època. */
    fun data(d: Int): Triple<Int, Int, Int> {
        // Shifts the day count to start on 0000-03-01, 719468 days before 1970-01-01, so the leap
        // day ends each year. Eras are 400-year cycles of 146097 days, floored for negative days.
        val z = d + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val dia = doy - (153 * mp + 2) / 5 + 1
        // mp counts months from March. Example: d=0 gives doy=306, mp=10, so January 1, 1970.
        val mes = if (mp < 10) mp + 3 else mp - 9
        val any = yoe + era * 400 + if (mes <= 2) 1 else 0
        return Triple(any, mes, dia)
    }

    /** Data llarga en català, apostrofant davant de vocal ("d'abril"). */
    fun llarga(d: Int): String {
        val (y, m, dia) = data(d)
        val mes = MESOS[m - 1]
        // Among the month names, only abril, agost and octubre start with a or o.
        val art = if (mes[0] in "ao") "d'" else "de "
        return "$dia $art$mes de $y"
    }

    /** Nom del dia de la setmana (dl..dg). El dia 0 (1970-01-01) va ser dijous. */
    fun diaSetmana(d: Int): String = DIES[(d % 7 + 10) % 7]
}
