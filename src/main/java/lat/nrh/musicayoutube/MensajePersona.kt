/*
 * Turns an incoming JSON message into a notification and a MensajeActivity screen for this
 * device's user, and starts downloading the message's voice audio for "llamada" messages. recibir
 * validates and normalises the fields, builds one Intent that is shared by the notification and
 * the direct launch, then calls notificar and startActivity. descargarAudio writes to a per-id
 * file in the cache directory, and archivoAudio gives the path where that file can be found later.
 */
package lat.nrh.musicayoutube

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Recibe un mensaje para ti: lo registra en la bitácora, baja su audio si es
 * una llamada (en un hilo aparte), muestra la notificación y abre la pantalla
 * de MensajeActivity.
 */
object MensajePersona {
    const val CANAL = "mensajes"
    const val ID_NOTI = 9100

    /**
     * A missing or non-numeric "id" reads as 0, and a text that is empty after trimming also drops
     * the message. The "{nombre}" placeholder is replaced ignoring case, with "amigo" when the
     * alias is blank. Any "modo" other than exactly "notificacion" is treated as "llamada".
     */
    fun recibir(c: Context, m: JSONObject) {
        val id = m.optInt("id")
        val alias = Registro.alias(c)
        val texto = m.optString("texto").replace("{nombre}", alias.ifBlank { "amigo" }, true).trim()
        if (id <= 0 || texto.isEmpty()) return
        val titulo = m.optString("titulo").trim().ifEmpty { "Un mensaje para ti" }
        val modo = if (m.optString("modo") == "notificacion") "notificacion" else "llamada"
        Dbg.nota("I", "mensaje", "mensaje #$id recibido ($modo)")

        // La pantalla de llamada: se intenta abrir en el acto. Si Android la
        // frena, queda la notificación.
        val act = Intent(c, MensajeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("id", id).putExtra("titulo", titulo).putExtra("texto", texto)
            .putExtra("modo", modo).putExtra("audio", m.optString("audio"))

        // Voz natural: se baja en hilo aparte (segundo plano), antes de abrir la pantalla.
        if (modo == "llamada") bajarAudio(c, id, m.optString("audio"))

        // The notification is posted before the launch attempt, so the message is still reachable
        // if startActivity throws.
        notificar(c, id, titulo, texto, act)
        try {
            c.startActivity(act)
        } catch (e: Throwable) {
            Dbg.nota("W", "mensaje", "no se pudo abrir la pantalla: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /** Ruta del audio de voz natural del mensaje en el caché de la app. */
    fun archivoAudio(c: Context, id: Int) = File(c.cacheDir, "msg_$id.mp3")

    /**
     * Descarga el audio del mensaje. Devuelve si dejó el archivo.
     * Llamar fuera del hilo principal.
     */
    fun descargarAudio(c: Context, id: Int, url: String): Boolean {
        val out = archivoAudio(c, id)
        // Any existing file over 1000 bytes counts as already downloaded, and no network call is
        // made.
        if (out.exists() && out.length() > 1000) return true
        if (url.isBlank()) return false
        // The body goes to a temporary file that is renamed only when it exceeds 1000 bytes. A
        // 500-byte reply therefore returns false and never appears under the final name.
        val tmp = File(c.cacheDir, "msg_$id.tmp")
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 25000
            if (conn.responseCode != 200) return false
            conn.inputStream.use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
            tmp.length() > 1000 && tmp.renameTo(out)
        } catch (e: Throwable) {
            Dbg.nota("W", "mensaje", "voz natural: ${e.message ?: e.javaClass.simpleName}")
            tmp.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun bajarAudio(c: Context, id: Int, url: String) {
        if (url.isBlank()) return
        Thread { descargarAudio(c, id, url) }.start()
    }

    private fun notificar(c: Context, id: Int, titulo: String, texto: String, act: Intent) {
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= 26) {
                nm.createNotificationChannel(NotificationChannel(
                    CANAL, "Mensajes para ti", NotificationManager.IMPORTANCE_HIGH))
            }
            // A fixed request code with FLAG_UPDATE_CURRENT makes each new message overwrite the
            // extras of the previous PendingIntent.
            val pi = PendingIntent.getActivity(c, ID_NOTI, act,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val noti = NotificationCompat.Builder(c, CANAL)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(titulo.take(60))
                .setContentText(texto.take(200))
                .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // The fixed id replaces any earlier message notification, so only the latest one is
            // shown.
            nm.notify(ID_NOTI, noti)
        } catch (e: Throwable) {
            Dbg.nota("W", "mensaje", "notificación: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
