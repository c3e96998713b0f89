package lat.nrh.musicayoutube

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Corre el hilo principal hasta que se cumpla `cond` (los trabajos en hilos le van posteando),
 * adelantando el reloj `pasoMs` en cada vuelta; unos 15 s reales como mucho.
 */
fun espera(pasoMs: Long = 0, cond: () -> Boolean) {
    repeat(750) {
        if (cond()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pasoMs))
        Thread.sleep(20)
    }
    error("tiempo agotado")
}
