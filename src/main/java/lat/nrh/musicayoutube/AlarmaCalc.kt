/*
 * The rules of the alarms: the next firing time for an hour, minute and day set, the short text of
 * a day set, and the snooze limit. Day sets are bitmasks with bit 0 = Monday ... bit 6 = Sunday;
 * 0 means a one-shot alarm.
 */
package lat.nrh.musicayoutube

import java.util.Calendar

/** Cálculos del despertador. */
object AlarmaCalc {

    private val DIAS = arrayOf("L", "M", "X", "J", "V", "S", "D")

    /** Próximo h:m en o después de `ahora` que cae en un día de `d`; -1 si `d` no tiene días. */
    fun proxima(h: Int, m: Int, d: Int, ahora: Long): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = ahora
            set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        for (i in 0..7) {
            if (i > 0) cal.add(Calendar.DAY_OF_MONTH, 1)
            // Calendar counts Sunday as 1 and Monday as 2; the bit of Monday is 0.
            val bit = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
            if (cal.timeInMillis >= ahora && (d == 0 || (d shr bit) and 1 == 1)) return cal.timeInMillis
        }
        return -1L
    }

    /** Texto corto del conjunto de días, p. ej. "L X V", "todos los días" o "una vez". */
    fun resumenDias(d: Int): String = when {
        d and 0x7F == 0 -> "una vez"
        d and 0x7F == 0x7F -> "todos los días"
        else -> DIAS.indices.filter { (d shr it) and 1 == 1 }.joinToString(" ") { DIAS[it] }
    }

    /** Si se permite una posposición más; un tope de 0 o menos no limita. */
    fun puedePosponer(usadas: Int, max: Int): Boolean = max <= 0 || usadas < max
}
