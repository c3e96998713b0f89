/*
 * Reschedules alarms through Alarmas.alReiniciar when a broadcast arrives, passing the last
 * dot-separated part of its action.
 */
package lat.nrh.musicayoutube

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Vuelve a programar las alarmas al recibir el aviso, pasando el último
 * tramo de la acción recibida.
 */
class ArranqueReceiver : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        try {
            val accion = i.action ?: "?"
            // An action of a.b.BOOT_COMPLETED passes BOOT_COMPLETED; a null action passes "?".
            Alarmas.alReiniciar(c, accion.substringAfterLast('.'))
        } catch (e: Throwable) {
            // Errors are only logged and are not rethrown from onReceive.
            Dbg.nota("E", "alarma", "reprogramar falló: ${e.message}")
        }
    }
}
