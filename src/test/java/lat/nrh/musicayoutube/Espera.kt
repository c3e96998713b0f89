package lat.nrh.musicayoutube

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Corre el hilo principal hasta que se cumpla `cond` (los trabajos en hilos le van posteando). */
fun espera(cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + 15_000
    while (!cond()) {
        check(System.currentTimeMillis() < fin) { "tiempo agotado" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
