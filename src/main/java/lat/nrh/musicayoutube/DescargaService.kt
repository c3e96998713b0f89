/*
 * Runs a queue of download jobs inside a foreground service. onStartCommand promotes the service
 * with a progress notification and starts at most one worker thread. That thread waits for the
 * download engine, then keeps taking the first pending or queued job from Descargas.jobs. Each job
 * is downloaded by yt-dlp into its own cache directory, with retries that switch the player
 * client, drop thumbnail embedding or fall back to a single progressive stream. The largest output
 * file is then copied into the shared Music or Movies folder. The Job fields are the shared state:
 * the service writes them as it goes, and Descargas.guardar saves the list after each job. When
 * the queue is empty or the loop throws, the thread removes the notification and stops the
 * service.
 */
package lat.nrh.musicayoutube

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import java.io.File
import java.util.concurrent.TimeUnit

// Foreground service que baja cada Job de la cola con yt-dlp en cache/dl/<id>,
// incrusta metadata + portada y copia el resultado a MediaStore; al ir en primer
// plano la barra de progreso aparece en el panel de notificaciones
class DescargaService : Service() {

    /**
     * These helpers need no service instance, so other code can cancel a job or reuse the name and
     * error formatting.
     */
    companion object {
        const val CANAL = "descargas"
        const val CANAL_FIN = "descargas_fin"
        /**
         * The same id is used by startForeground and actualizaNotif, so each progress update
         * replaces the foreground notification instead of adding a new one.
         */
        const val ID_FG = 41

        // extensiones de salida posibles de la conversión (la más grande gana)
        private val EXT_FINAL = setOf("mp3", "m4a", "mp4", "webm", "opus", "mkv")

        /**
         * The state is set before the process is killed, so when execute throws, ejecutar and
         * procesa already see "cancelado". They then return quietly without retrying, without
         * marking an error and without posting a notification. The process id is the job id that
         * ejecutar passes to execute.
         */
        fun cancelar(j: Job) {
            j.estado = "cancelado"
            try { YoutubeDL.getInstance().destroyProcessById(j.id) } catch (_: Throwable) {}
        }

        // nombre seguro para usar como nombre de archivo
        fun nombreSeguro(s: String): String =
            s.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), " ")
                .replace(Regex("\\s+"), " ").trim().take(110).ifBlank { "audio" }

        // traduce el error crudo de yt-dlp a algo corto y legible
        fun limpiaError(s: String): String {
            // Takes the text after the first "ERROR:" up to the end of that line, or the whole
            // string if there is none. For example, "WARNING: x\nERROR: Private video" becomes
            // "Private video", which the second branch maps to "El video no está disponible".
            val r = Regex("ERROR:\\s*(.+)").find(s)?.groupValues?.get(1) ?: s
            return when {
                // Each check is a case-insensitive substring test, tried in order, so when a
                // message fits several branches the first one wins.
                r.contains("Sign in", true) || r.contains("bot", true) ->
                    "YouTube pide verificación; prueba de nuevo en un rato"
                r.contains("Private", true) || r.contains("unavailable", true) ->
                    "El video no está disponible"
                r.contains("age", true) && r.contains("restrict", true) ->
                    "Video con restricción de edad"
                // Unmatched messages keep only their first line, cut to 120 characters.
                r.contains("Unable to resolve host", true) || r.contains("network", true) ->
                    "Sin conexión a internet"
                else -> r.lines().first().take(120)
            }
        }
    }

    // evita arrancar dos bucles al repetir onStartCommand
    @Volatile
    private var trabajando = false

    /**
     * Every call re-creates the channels and re-posts the foreground notification, but only one
     * worker thread runs at a time. A later start that finds trabajando true adds no thread; the
     * running loop rescans the list and picks up the new jobs anyway.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        crearCanal()
        // A pct of -1 gives an indeterminate bar until the first job reports progress.
        val notif = notif("Preparando descargas…", "", -1)
        // desde Android 10 se indica el tipo de servicio en primer plano
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID_FG, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID_FG, notif)
        }
        if (!trabajando) {
            trabajando = true
            Thread {
                try {
                    bucle()
                } catch (t: Throwable) {
                    // queda registrada y el servicio termina
                    Dbg.nota("E", "descargas",
                        "el bucle de descargas falló: ${t.javaClass.simpleName}: ${t.message}")
                } finally {
                    // Cleared in finally so that a later onStartCommand can start a fresh loop.
                    trabajando = false
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
            }.apply { name = "descargas"; isDaemon = true }.start()
        }
        // si el sistema mata el servicio, no se reanuda solo
        return START_NOT_STICKY
    }

    /**
     * If App.esperarMotor returns false, every active job is marked as an error and saved, and
     * nothing is downloaded.
     */
    private fun bucle() {
        if (!App.esperarMotor()) {
            // sin el motor de descargas no hay nada que hacer
            Descargas.jobs.filter { it.activo }.forEach {
                it.estado = "error"
                it.error = "El motor de descargas no arrancó (${App.error.take(80)})"
            }
            Descargas.guardar(this)
            return
        }
        // si yt-dlp todavía se está actualizando, esperar un poco antes de bajar
        try { App.actualizado.await(25, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        while (true) {
            // procesa always moves the job out of "pendiente" and "en cola", so no job is picked
            // twice. The loop ends only when no such job is left, including jobs queued while it
            // was running.
            val j = Descargas.jobs.firstOrNull { it.estado == "pendiente" || it.estado == "en cola" } ?: break
            procesa(j)
            Descargas.guardar(this)
        }
    }

    private fun procesa(j: Job) {
        j.estado = "descargando"; j.pct = 0.0
        val dir = File(cacheDir, "dl/" + j.id)
        // Wiping the directory first keeps leftovers from an earlier attempt with the same id from
        // being taken as output.
        dir.deleteRecursively(); dir.mkdirs()
        try {
            // si la primera pasada falla, ejecutar reintenta sin portada antes de
            // declarar el error; si ya había archivo final no se repite nada
            ejecutar(j, dir, conPortada = true)
            // After a cancel the finally block still deletes the work directory.
            if (j.estado == "cancelado") return
            // Stream files such as out.f137.mp4 also pass this filter. The merged or converted
            // file holds their content together, so choosing the largest file picks it.
            val out = dir.listFiles()?.filter {
                it.isFile && it.name.startsWith("out.") && it.extension.lowercase() in EXT_FINAL
            }?.maxByOrNull { it.length() } ?: throw RuntimeException("No se generó el archivo")

            // Marks the job as converting with the bar shown as indeterminate while the file is
            // copied to shared storage.
            j.estado = "convirtiendo"; j.pct = 100.0
            actualizaNotif(j)
            guardarEnGaleria(j, out)
            j.estado = "listo"; j.pct = 100.0
            notificaFin("Listo: ${j.t}", "Guardado en ${j.archivo}", j)
        } catch (t: Throwable) {
            // A cancelled job ends with no error text and no notification.
            if (j.estado != "cancelado") {
                Dbg.e(App.TAG, "descarga falló", t)
                j.estado = "error"
                j.error = limpiaError(t.message ?: t.toString())
                notificaFin("No se pudo descargar", j.t, j)
            }
        } finally {
            dir.deleteRecursively()
        }
    }

    // ¿ya dejó un archivo final en el directorio de trabajo?
    private fun hayArchivoFinal(dir: File): Boolean =
        dir.listFiles()?.any { it.name.startsWith("out.") && it.extension.lowercase() in EXT_FINAL } == true

    // errores típicos de YouTube que se arreglan reintentando (cambia el cliente)
    private fun reintentable(t: Throwable): Boolean {
        // Matches lowercase substrings of the message; for example, "HTTP Error 403: Forbidden"
        // counts as retryable.
        val m = (t.message ?: "").lowercase()
        return "403" in m || "forbidden" in m || "sign in" in m || "bot" in m ||
            "not available" in m || "unable to download" in m || "timed out" in m
    }

    /**
     * Calls itself to retry. intento 0 and 1 use the default client, 2 uses tv_embedded, and 3
     * uses web_safari plus itag 18 for video. That is at most four passes, plus one more pass
     * without a thumbnail for audio.
     */
    private fun ejecutar(j: Job, dir: File, conPortada: Boolean, intento: Int = 0) {
        val url = "https://www.youtube.com/watch?v=${j.vid}"
        val req = YoutubeDLRequest(url)
        req.addOption("--no-playlist")
        req.addOption("--no-mtime")
        // reintentar el video y cada fragmento antes de dar error
        req.addOption("--retries", "3")
        req.addOption("--fragment-retries", "5")
        // The "out." prefix is what procesa and hayArchivoFinal look for.
        req.addOption("-o", File(dir, "out.%(ext)s").absolutePath)
        // en la 2ª y 3ª vuelta se prueba otro cliente de YouTube; en la última
        // el video cae al mp4 de itag 18
        if (intento == 2) req.addOption("--extractor-args", "youtube:player_client=tv_embedded")
        else if (intento == 3) req.addOption("--extractor-args", "youtube:player_client=web_safari")
        when (j.tipo) {
            "mp3" -> {
                req.addOption("-f", "bestaudio/best")
                req.addOption("-x"); req.addOption("--audio-format", "mp3")
                req.addOption("--audio-quality", "0")   // mejor calidad VBR
                req.addOption("--embed-metadata")
                if (conPortada) { req.addOption("--embed-thumbnail"); req.addOption("--convert-thumbnails", "jpg") }
            }
            "m4a" -> {
                req.addOption("-f", "bestaudio[ext=m4a]/bestaudio/best")
                req.addOption("-x"); req.addOption("--audio-format", "m4a")
                req.addOption("--embed-metadata")
                if (conPortada) { req.addOption("--embed-thumbnail"); req.addOption("--convert-thumbnails", "jpg") }
            }
            else -> {
                // Any tipo other than mp3 or m4a is treated as video; only "mp4-1080" raises the
                // height limit above 720.
                val alto = if (j.tipo == "mp4-1080") 1080 else 720
                // la última vuelta baja un solo flujo progresivo (itag 18, 360p,
                // muxeado por YouTube): sin merge
                req.addOption("-f", if (intento >= 3) "18/b[ext=mp4]/b"
                    else "bv*[height<=$alto][ext=mp4]+ba[ext=m4a]/bv*[height<=$alto]+ba/b[height<=$alto]/b")
                req.addOption("--merge-output-format", "mp4")
                req.addOption("--embed-metadata")
            }
        }
        try {
            // A negative p means progress is unknown and is skipped. Progress is capped at 99, so
            // 100 appears only once the download has finished.
            YoutubeDL.getInstance().execute(req, j.id) { p, _, linea ->
                if (p >= 0f) j.pct = p.toDouble().coerceIn(0.0, 99.0)
                // These post-processing steps cannot report a percentage, so the job switches to
                // "convirtiendo" and the bar becomes indeterminate.
                if (j.estado != "cancelado" &&
                    ("[Merger]" in linea || "[ExtractAudio]" in linea || "[EmbedThumbnail]" in linea)) {
                    j.estado = "convirtiendo"
                }
                actualizaNotif(j)
            }
        } catch (t: Throwable) {
            // Returning instead of rethrowing lets procesa see "cancelado" and stop without an
            // error.
            if (j.estado == "cancelado") return
            // No retry happens once a final file exists, because only post-processing failed and
            // downloading again would not help.
            if (intento < 3 && reintentable(t) && !hayArchivoFinal(dir)) {
                // hasta 3 vueltas más, con un respiro corto entre cada una
                Dbg.w(App.TAG, "reintento ${intento + 1} por: ${t.message}")
                // Partial files are deleted so that the next pass starts clean and cannot pick up
                // stale pieces.
                dir.listFiles()?.forEach { it.delete() }
                j.estado = "descargando"; j.pct = 0.0
                try { Thread.sleep(1500) } catch (_: InterruptedException) {}
                if (j.estado == "cancelado") return   // cancelado durante la espera
                ejecutar(j, dir, conPortada, intento + 1)
            } else if (conPortada && j.tipo in listOf("mp3", "m4a") && !hayArchivoFinal(dir)) {
                // otra oportunidad: sin incrustar portada
                dir.listFiles()?.forEach { it.delete() }
                j.estado = "descargando"; j.pct = 0.0
                // Keeps the same intento, so client retries stay available. Because conPortada is
                // now false, this branch cannot run a second time.
                ejecutar(j, dir, conPortada = false, intento = intento)
            } else throw t
        }
    }

    // ---- guardar en MediaStore: visible en Música/ o Películas/ como NATTUBE

    private fun guardarEnGaleria(j: Job, f: File) {
        val ext = f.extension.lowercase()
        val video = ext == "mp4" || ext == "webm" || ext == "mkv"
        val mime = when (ext) {
            "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "opus" -> "audio/ogg"
            "mp4" -> "video/mp4"; "webm" -> "video/webm"; "mkv" -> "video/x-matroska"
            else -> "audio/*"
        }
        // The trim drops the separator when j.c is empty. For example, " - Song" becomes "Song"
        // and then "Song.mp3"; a blank result becomes "audio".
        val nombre = nombreSeguro("${j.c} - ${j.t}".trim('-', ' ')) + "." + ext
        val dir = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC
        j.mime = mime

        if (Build.VERSION.SDK_INT >= 29) {
            val coleccion: Uri = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                 else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val vals = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nombre)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/${Descargas.CARPETA}")
                // IS_PENDING keeps the item hidden from other apps until the copy is complete and
                // the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val item = contentResolver.insert(coleccion, vals)
                ?: throw RuntimeException("No se pudo crear el archivo en el teléfono")
            // If this copy throws, the item stays pending and procesa reports the error.
            contentResolver.openOutputStream(item)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            vals.clear(); vals.put(MediaStore.MediaColumns.IS_PENDING, 0)
            contentResolver.update(item, vals, null, null)
            j.uri = item.toString()
        } else {
            // Android 9-: archivo real + escaneo para que aparezca en la app de música
            val base = Environment.getExternalStoragePublicDirectory(
                if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC)
            val carpeta = File(base, Descargas.CARPETA).apply { mkdirs() }
            val destino = File(carpeta, nombre)
            // A file with the same name in the folder is replaced.
            f.copyTo(destino, overwrite = true)
            // Scanning registers the file so that media apps list it.
            MediaScannerConnection.scanFile(this, arrayOf(destino.absolutePath), arrayOf(mime), null)
            j.uri = Uri.fromFile(destino).toString()
        }
        // The size is read from the cache file before procesa deletes the directory.
        j.tam = f.length()
        j.archivo = "${if (video) "Películas" else "Música"} › NATTUBE › $nombre"
    }

    // ---- notificaciones

    private fun crearCanal() {
        // Creating a channel that already exists keeps its current importance, so calling this on
        // every start is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CANAL, "Descargas", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CANAL_FIN, "Descargas terminadas", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /**
     * Every notification opens the same activity; SINGLE_TOP reuses it if it is already on top.
     */
    private fun abrirApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE)

    private fun builder(canal: String): Notification.Builder =
        if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, canal) else Notification.Builder(this)

    /**
     * setOnlyAlertOnce keeps the many progress updates from sounding or vibrating again.
     */
    private fun notif(titulo: String, texto: String, pct: Int): Notification {
        val b = builder(CANAL)
            .setSmallIcon(R.drawable.ic_down)
            .setContentTitle(titulo).setContentText(texto)
            .setOnlyAlertOnce(true).setOngoing(true)
            .setContentIntent(abrirApp())
            .setColor(0xFFE62117.toInt())
        // pct -1 = indeterminado (se convierte y no sabemos cuánto falta)
        if (pct >= 0) b.setProgress(100, pct, false) else b.setProgress(0, 0, true)
        return b.build()
    }

    fun actualizaNotif(j: Job) {
        // The current job is active too, so it is subtracted. For example, three active jobs give
        // "y 2 más en espera"; with none waiting, j.c is shown instead.
        val cola = Descargas.jobs.count { it.activo } - 1
        val n = notif(
            (if (j.estado == "convirtiendo") "Convirtiendo · " else "Descargando · ") + j.t,
            if (cola > 0) "y $cola más en espera" else j.c,
            if (j.estado == "convirtiendo") -1 else j.pct.toInt())
        getSystemService(NotificationManager::class.java).notify(ID_FG, n)
    }

    private fun notificaFin(titulo: String, texto: String, j: Job) {
        val n = builder(CANAL_FIN)
            .setSmallIcon(R.drawable.ic_down)
            .setContentTitle(titulo).setContentText(texto)
            .setAutoCancel(true).setContentIntent(abrirApp())
            .setColor(0xFFE62117.toInt()).build()
        // Ids fall between 1000 and 66535, so they never clash with ID_FG. Finish notices
        // therefore stay visible after the foreground notification is removed. Two jobs whose
        // hashes share the low 16 bits replace each other's notice.
        getSystemService(NotificationManager::class.java).notify(1000 + (j.id.hashCode() and 0xFFFF), n)
    }

    /**
     * Clients can only start this service; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
