/*
 * The ringing alarm, a foreground service started by Alarmas.arrancaServicio with the extras "al"
 * (the alarm JSON), "snooze" and "prueba". While it sounds, sesion holds the alarm and the snoozes
 * used. It plays the alarm's songs from their local copies (Alarmas.fuenteLocal), else their
 * stream (Resolver), else the system alarm sound, one after another until it is stopped through
 * pideFin (the Detener button, a snooze, or the panel).
 */
package lat.nrh.musicayoutube

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.json.JSONObject

/** Servicio que hace sonar la alarma. */
class AlarmaService : Service() {

    /** La alarma que suena y cuántas posposiciones lleva. */
    class Sesion(val alarma: JSONObject, var posUsadas: Int)

    companion object {
        @Volatile var sesion: Sesion? = null

        /** Detiene la alarma que suena, si hay alguna. */
        fun pideFin(c: Context, razon: String) {
            sesion = null
            c.stopService(Intent(c, AlarmaService::class.java))
            Dbg.nota("I", "alarma", "fin del sonido: $razon")
        }
    }

    private var mp: MediaPlayer? = null
    private var fuentes: List<String> = emptyList()
    private var sig = 0

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        val a = try { JSONObject(i?.getStringExtra("al") ?: "{}") } catch (_: Throwable) { JSONObject() }
        val prueba = i?.getBooleanExtra("prueba", false) ?: false
        sesion = Sesion(a, i?.getIntExtra("snooze", 0) ?: 0)
        Alarmas.canales(this)
        val n = NotificationCompat.Builder(this, Alarmas.CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(a.optString("et").ifBlank { "Despertador" } + if (prueba) " (prueba)" else "")
            .setContentText("%02d:%02d".format(a.optInt("h"), a.optInt("m")))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true)
            .addAction(0, "Detener", boton(Alarmas.ACC_DET))
            .addAction(0, "Posponer", boton(Alarmas.ACC_POS))
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(Alarmas.NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(Alarmas.NOTIF, n)
        // Streams are resolved over the network, so the list is built off the main thread.
        Thread {
            val items = a.optJSONArray("it")
            val l = (0 until (items?.length() ?: 0)).mapNotNull { j ->
                val x = items!!.getJSONObject(j)
                Alarmas.fuenteLocal(this, x) ?: x.optString("id").takeIf { it.isNotBlank() }
                    ?.let { vid -> runCatching { Resolver.resolver(vid, 0)?.url }.getOrNull() }
            }
            fuentes = l + RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()
            Nat.enMain { sig = 0; suena() }
        }.start()
        return START_NOT_STICKY
    }

    private fun boton(accion: String): PendingIntent = PendingIntent.getBroadcast(this, accion.hashCode(),
        Intent(this, AlarmaReceiver::class.java).setAction(accion), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Suena la siguiente fuente; al acabar o fallar pasa a la otra, y vuelve a empezar al final. */
    private fun suena(intentos: Int = 0) {
        if (sesion == null || fuentes.isEmpty() || intentos > fuentes.size) return
        val f = fuentes[sig % fuentes.size]
        sig++
        try { mp?.release() } catch (_: Throwable) {}
        mp = try {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(this@AlarmaService, Uri.parse(f))
                setOnCompletionListener { suena() }
                setOnErrorListener { _, _, _ -> suena(); true }
                prepare()
                start()
            }
        } catch (e: Throwable) {
            Dbg.nota("W", "alarma", "no pude sonar ${f.take(60)}: ${e.message}")
            return suena(intentos + 1)
        }
        Dbg.nota("I", "alarma", "suena ${f.take(60)}")
    }

    override fun onDestroy() {
        try { mp?.release() } catch (_: Throwable) {}
        mp = null
        sesion = null
        super.onDestroy()
    }
}
