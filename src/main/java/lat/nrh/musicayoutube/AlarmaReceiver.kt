/*
 * Receives the alarm intents that Alarmas schedules and its notification buttons: ACC fires the
 * alarm (extras id, t, snooze), ACC_PRE is the pre-notice that prepares the local copies of the
 * songs, ACC_DET stops the ringing alarm and ACC_POS snoozes it.
 */
package lat.nrh.musicayoutube

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Recibe los disparos, el pre-aviso y los botones de la alarma. */
class AlarmaReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        try {
            when (i.action) {
                Alarmas.ACC -> Alarmas.dispara(c, i.getIntExtra("id", -1), i.getLongExtra("t", 0L), i.getIntExtra("snooze", 0))
                Alarmas.ACC_PRE -> {
                    Dbg.nota("I", "alarma", "#${i.getIntExtra("id", -1)} pre-aviso: preparo sus canciones")
                    Alarmas.precalienta(c, soloProximas = true)
                }
                Alarmas.ACC_DET -> Alarmas.detener(c, "botón Detener")
                Alarmas.ACC_POS -> Alarmas.posponer(c)
            }
        } catch (e: Throwable) {
            Dbg.nota("E", "alarma", "receptor ${i.action} falló: ${e.message}")
        }
    }
}
