/*
 * Runs a foreground media service that mirrors the web player's state into a MediaSession and a
 * MediaStyle notification, and sends the notification buttons and session callbacks back to the
 * page as JavaScript through MainActivity.instancia. Callers go through estado(), which either
 * hands the new state straight to a live foreground instance or starts the service with extras.
 * Both paths end in aplicaEstado(), which brings the wake lock, session, notification and polling
 * loop into line. While active, sondeo polls the page every 1.5 s through jsRes and re-publishes
 * only what changed. pararYa() is the single shutdown path.
 */
package lat.nrh.musicayoutube

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Size
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Servicio de primer plano: mantiene el wake-lock mientras suena, expone
 * controles (anterior/play-pausa/siguiente) y pinta la carátula del vídeo.
 */
class ReproService : Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only while it still points to that same
         * instance; estado() uses it to skip restarting the service.
         */
        @Volatile private var inst: ReproService? = null
        /**
         * True from onCreate until onDestroy, so estado() knows whether a stop request has
         * anything to stop.
         */
        @Volatile private var vivo = false
        // Ya se pidió arrancar el servicio con algo que mostrar.
        @Volatile private var pedido = false

        // Estado que publicamos: si el servicio está sonando ahora.
        @Volatile var sonandoAhora = false

        /**
         * Pide actualizar. Si el servicio ya existe y está en primer plano,
         * publica directo por el puente intra-proceso en lugar de volver a
         * arrancar el servicio.
         */
        fun estado(ctx: Context, sonando: Boolean, titulo: String, artista: String, pausado: Boolean) {
            // Any exception, including one from starting the service, is only logged, so callers
            // never see a failure.
            try {
                val serv = inst
                // The direct path is taken only once the instance is in the foreground, so
                // aplica() never runs on a service that still owes startForeground.
                if (serv != null && serv.enFg) {
                    Nat.enMain {
                        // Checked again inside the posted block because the service may have been
                        // destroyed or left the foreground between posting and running.
                        if (inst === serv && serv.enFg) serv.aplica(sonando, titulo, artista, pausado)
                    }
                } else {
                    val i = Intent(ctx, ReproService::class.java)
                    // A paused session still counts as something to show, so it also starts the
                    // service; pedido lets a later stop reach a service that is still being
                    // created.
                    if (sonando || pausado) {
                        i.putExtra("t", titulo).putExtra("c", artista)
                            .putExtra("sonando", sonando).putExtra("pausado", pausado)
                        pedido = true
                    } else {
                        if (!vivo && !pedido) return // sin sesión ni pedido: no despertar el servicio
                        // onStartCommand sees this extra, still promotes to the foreground, and
                        // then shuts down through pararYa().
                        i.putExtra("parar", true)
                    }
                    // startForegroundService is used only on API 26+ when Actualizador.visible is
                    // false and no instance exists; otherwise plain startService. In both cases
                    // onStartCommand calls startForeground first.
                    if (Build.VERSION.SDK_INT >= 26 && !Actualizador.visible && !vivo) ctx.startForegroundService(i) else ctx.startService(i)
                }
            } catch (t: Throwable) {
                Dbg.nota("W", "app", "no pude actualizar la notificación de reproducción: ${t.message}")
            }
        }

        /**
         * The all-false state takes the stop branch of estado(), which is ignored when no instance
         * exists and none was requested.
         */
        fun detener(ctx: Context) {
            estado(ctx, false, "", "", false)
        }

        /**
         * These strings are used both by the notification buttons' broadcast PendingIntents and by
         * the receiver's IntentFilter, so both must match exactly.
         */
        const val A_PLAY = "lat.nrh.musicayoutube.PLAY"
        const val A_NEXT = "lat.nrh.musicayoutube.NEXT"
        const val A_ANT = "lat.nrh.musicayoutube.ANT"
        const val A_CERRAR = "lat.nrh.musicayoutube.CERRAR"
        const val CANAL = "nat_controles"
        /**
         * The same id is used for startForeground and for every later notify, so each refresh
         * replaces the foreground card in place.
         */
        const val ID = 42
    }

    private var titulo = ""
    private var artista = ""
    private var sonando = true
    private var pausado = false
    private var arte: Bitmap? = null
    private var arteClave = ""           // clave cuya carátula ya está en `arte`
    /**
     * Set from the poll result; cargaArte() compares it with arteClave to decide whether a new
     * download is needed.
     */
    @Volatile private var arteClaveNueva = "" // a cuál hay que bajarle la suya
    @Volatile private var arteEsLocal = false // vid() vacío → es una bajada
    private var durMs = 0L               // duración de lo que suena ahora (según la web)
    private var posMs = 0L               // última posición medida al puente
    /**
     * Playback rate reported by the page, forced to 1 when it is zero or less; it sets the session
     * speed and drives the position projection.
     */
    private var velocidad = 1f
    /**
     * Stays -1 until the first poll answers; the play/pause callbacks and notif() treat 2 as
     * paused even when sonando is true.
     */
    private var estadoWeb = -1
    /**
     * ultPos, ultT, ultEstado and ultDur snapshot the last state pushed to the session; ultPos at
     * -1 forces the first publish.
     */
    private var ultPos = -1L
    private var ultT = 0L
    private var ultEstado = -1
    private var ultDur = -1L
    /**
     * The "title|artist" pair that notif() last rendered; sondea() rebuilds the notification only
     * when this differs.
     */
    private var ultTituloNotif = ""
    /**
     * True only after startForeground succeeded; estado(), refrescaNotif(), sondeo and artwork
     * delivery all check it.
     */
    @Volatile private var enFg = false
    /**
     * Counts consecutive polls that found no MainActivity instance; any poll that finds one resets
     * it.
     */
    private var sinWeb = 0
    private var wake: PowerManager.WakeLock? = null
    private var sesion: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Turns each notification button broadcast into a page command; the intents are scoped to this
     * package.
     */
    private val receptor = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {
            when (i?.action) {
                // The window.NT_cmd && guard keeps the call from throwing if the page has not
                // defined the function.
                A_PLAY -> MainActivity.instancia?.js("window.NT_cmd && NT_cmd('play')")
                A_NEXT -> MainActivity.instancia?.js("window.NT_cmd && NT_cmd('next')")
                A_ANT -> MainActivity.instancia?.js("window.NT_cmd && NT_cmd('prev')")
                A_CERRAR -> {
                    // Quien cierra mata todo: pausamos el motor y paramos el servicio.
                    MainActivity.instancia?.js("try{ if (E.st === 1) motor.pause(); }catch(e){}")
                    parar()
                }
            }
        }
    }

    // Botones multimedia y controles de la sesión: se reenvían a la web.
    private val callback = object : MediaSession.Callback() {
        override fun onPlay() {
            // The page only has a toggle command, so play sends it only when the service is not
            // playing or the page reports paused; otherwise the toggle would pause.
            if (!sonando || estadoWeb == 2) MainActivity.instancia?.js("window.NT_cmd && NT_cmd('play')")
        }

        override fun onPause() {
            // This is the mirror condition: toggle only while actually playing, so a pause request
            // on a paused player cannot resume it.
            if (sonando && estadoWeb != 2) MainActivity.instancia?.js("window.NT_cmd && NT_cmd('play')")
        }

        override fun onSkipToNext() {
            MainActivity.instancia?.js("window.NT_cmd && NT_cmd('next')")
        }

        override fun onSkipToPrevious() {
            MainActivity.instancia?.js("window.NT_cmd && NT_cmd('prev')")
        }

        override fun onSeekTo(pos: Long) {
            // Session positions are in ms and the page seek takes seconds: seeking to 90500 ms
            // sends motor.seek(90.5).
            MainActivity.instancia?.js("try{ motor.seek(${pos / 1000.0}) }catch(e){}")
            // Publicar al tiro la nueva posición.
            posMs = pos
            // Forced so controllers show the new position at once instead of waiting for the next
            // poll.
            publicaEstado(true)
        }

        override fun onStop() {
            // Only pauses the page; the service stays up with a paused card.
            MainActivity.instancia?.js("try{ if (E.st === 1) motor.pause(); }catch(e){}")
        }
    }

    // Cada 1.5s le pedimos al puente cuánto va.
    private val sondeo = object : Runnable {
        override fun run() {
            sondea()
            // Reschedules itself only while in the foreground and active, so after pararYa() the
            // loop ends by itself.
            if (enFg && sesionActiva()) handler.postDelayed(this, 1500)
        }
    }

    override fun onCreate() {
        super.onCreate()
        vivo = true
        inst = this
        val f = IntentFilter().apply {
            addAction(A_ANT); addAction(A_NEXT); addAction(A_PLAY); addAction(A_CERRAR)
        }
        // Android 13+: el receptor no se exporta.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receptor, f, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receptor, f)
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so one release undoes any number of acquires; aplicaEstado()
        // acquires only when the lock is not already held.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NATTUBE:repro").apply {
            setReferenceCounted(false)
        }
        // Un tap a la sesión reabre la app; la sesión multimedia va en su
        // propio try para que un fallo no impida lo demás.
        try {
            val abrir = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE
            )
            sesion = MediaSession(this, "NATTUBE-youtube").apply {
                // Needed so media buttons and transport controls reach the callback above.
                setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
                setCallback(callback)
                setSessionActivity(abrir)
            }
        } catch (t: Throwable) {
            Dbg.nota("E", "app", "no pude crear la sesión multimedia: ${t.message}")
        }
    }

    override fun onStartCommand(i: Intent?, flags: Int, id: Int): Int {
        // A null intent keeps the previous fields and is handled as a plain refresh.
        val parar = i?.getBooleanExtra("parar", false) ?: false
        if (i != null && !parar) {
            titulo = i.getStringExtra("t") ?: titulo
            artista = i.getStringExtra("c") ?: artista
            // A missing extra defaults to playing, so an intent with only a title counts as
            // active.
            sonando = i.getBooleanExtra("sonando", true)
            pausado = i.getBooleanExtra("pausado", false)
        }
        // Primero se promueve a primer plano, siempre, también cuando la
        // orden es parar.
        try {
            // On API 26+ the channel must exist before a notification can be posted to it.
            crearCanal()
            val n = notif()
            // The media playback type is passed on API 29+.
            if (Build.VERSION.SDK_INT >= 29) startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            else startForeground(ID, n)
            enFg = true
        } catch (t: Throwable) {
            // Informar y reintentar con una notificación mínima.
            Dbg.nota("E", "app", "no pude mostrar la notificación de reproducción: ${t.message}")
            try {
                // If building or posting the full notification threw, a bare one on the same
                // channel and id still meets the startForeground requirement.
                val n2 = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CANAL)
                else Notification.Builder(this))
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("NATTUBE")
                    .build()
                if (Build.VERSION.SDK_INT >= 29) startForeground(
                    ID,
                    n2,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                ) else startForeground(ID, n2)
                enFg = true
            } catch (t2: Throwable) {
            }
        }
        // Stopping happens only after promotion, so a startForegroundService call is always
        // answered with startForeground.
        if (parar) {
            pararYa()
            return START_NOT_STICKY
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it; the next
        // estado() call starts it again.
        aplicaEstado()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The companion flags are cleared so that later estado() calls take the start path.
        vivo = false
        pedido = false
        sonandoAhora = false
        enFg = false
        if (inst === this) inst = null
        // This also drops the pending sondeo run and any queued artwork posts.
        handler.removeCallbacksAndMessages(null)
        try {
            unregisterReceiver(receptor)
        } catch (_: Throwable) {
        }
        try {
            wake?.release()
        } catch (_: Throwable) {
        }
        try {
            sesion?.setActive(false)
            sesion?.release()
        } catch (_: Throwable) {
        }
        sesion = null
        super.onDestroy()
    }

    /** ¿Hay algo que mostrar? Sonando o pausado. */
    private fun sesionActiva() = sonando || pausado

    /** Un único punto que mantiene coherentes: wake-lock ⇨ play, sesión
     *  multimedia ⇨ sondeo/metadatos, y decide si hay que salir de foreground. */
    private fun aplicaEstado() {
        // Se actualiza ANTES de cualquier salida temprana para que el flag
        // no quede pegado en true.
        sonandoAhora = sonando
        try {
            if (sonando) {
                // 6*60*60*1000 = 21,600,000 ms, a six-hour timeout, so the lock still lapses if no
                // release ever comes.
                if (wake?.isHeld != true) wake?.acquire(6 * 60 * 60 * 1000L)
            } else {
                wake?.release()
            }
        } catch (_: Throwable) {
        }
        // Mientras haya sesión en pausa la notificación queda viva, con el
        // botón de play para reanudar.
        if (!sesionActiva()) {
            // With neither playing nor paused there is nothing to show, so the whole service shuts
            // down.
            pararYa(); return
        }
        try {
            sesion?.setActive(true)
        } catch (_: Throwable) {
        }
        // cargaArte() only starts a background download (a no-op when the key is unchanged), so
        // metadata and state go out at once with whatever art is already held.
        cargaArte()
        publicaMetadatos()
        publicaEstado(true)
        refrescaNotif()
        // Removing first keeps repeated aplicaEstado() calls from stacking several polling loops.
        handler.removeCallbacks(sondeo)
        // Primer sondeo a los 300 ms; después cada 1.5 s.
        handler.postDelayed(sondeo, 300)
    }

    /**
     * Reached from the block that estado() posts through Nat.enMain; it overwrites all four fields
     * and then applies them together.
     */
    internal fun aplica(play: Boolean, t: String, c: String, pausa: Boolean) {
        titulo = t; artista = c; sonando = play; pausado = pausa
        aplicaEstado()
    }

    /** Apagado inmediato: suelta el wake-lock, desactiva la sesión y sale de primer plano. */
    private fun pararYa() {
        // Clearing sonando and pausado makes sesionActiva() false, so nothing reschedules the
        // poll.
        sonandoAhora = false
        pausado = false; sonando = false
        handler.removeCallbacksAndMessages(null)
        try {
            wake?.release()
        } catch (_: Throwable) {
        }
        try {
            sesion?.setActive(false)
        } catch (_: Throwable) {
        }
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification from the shade.
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }
        enFg = false
        // stopSelf() leads to onDestroy, which releases the session, the receiver and the lock.
        stopSelf()
    }

    private fun parar() = pararYa()

    /** Cada 1.5s: lee del puente tiempo/duración/estado y re-publica metadatos
     *  cuando la canción resulta otra. Si en 4 sondeos seguidos la web no
     *  existe, retiramos la tarjeta. */
    private fun sondea() {
        val m = MainActivity.instancia
        if (m == null) {
            // At 1.5 s per poll, four misses mean about 6 s without a page.
            if (++sinWeb >= 4) {
                Dbg.nota("W", "app", "la web ya no existe: quito la notificación de reproducción")
                pararYa()
            }
            return
        }
        sinWeb = 0
        // The page returns position, duration, state, native flag, rate, video id, job id, title
        // and artist; if reading any of them throws, it returns null.
        m.jsRes("(function(){try{var c=S.cur;return {p:motor.time(),d:motor.dur(),s:E.st,n:E.nat?1:0,r:S.rate||1,v:(c&&vid(c))||'',j:(c&&c.local&&c.jid)||'',t:(c&&c.t)||'',a:(c?limpia(c.c):'')}}catch(e){return null}})()") { r ->
            try {
                // Replies that are not JSON objects are ignored without counting as a miss.
                if (r == null || r == "null" || !r.startsWith("{")) return@jsRes
                val o = JSONObject(r)
                if (o.optInt("n") == 1) {
                    // El motor nativo retomó: retiramos la tarjeta gemela.
                    Dbg.nota("I", "app", "pasó al motor propio: retiro la tarjeta del motor YouTube")
                    pararYa(); return@jsRes
                }
                val nt = o.optString("t")
                // A blank title from the page never overwrites one already known; the same rule
                // applies to the artist.
                if (nt.isNotBlank() && nt != titulo) titulo = nt
                val na = o.optString("a")
                if (na.isNotBlank() && na != artista) artista = na
                // Duración y posición en ms; si la duración cambia se
                // re-publican los metadatos.
                val dm = (o.optDouble("d", 0.0) * 1000).toLong().let { if (it < 0) 0 else it }
                val pm = (o.optDouble("p", 0.0) * 1000).toLong().let { if (it < 0) 0 else it }
                velocidad = o.optDouble("r", 1.0).toFloat().let { if (it <= 0f) 1f else it }
                estadoWeb = o.optInt("s", -1)
                // The artwork key is the video id, or else the job id; arteEsLocal is true exactly
                // when the video id is blank.
                val idp = o.optString("v").ifBlank { o.optString("j") }
                if (idp.isNotBlank() && idp != arteClave) {
                    arteClaveNueva = idp; arteEsLocal = o.optString("v").isBlank(); cargaArte()
                }
                // The comparison must happen before durMs is overwritten.
                val durCambio = dm != durMs
                durMs = dm
                posMs = pm
                if (durCambio) publicaMetadatos()
                // Not forced: this publishes only on a change of state or duration, or on drift.
                publicaEstado(false)
                // Rebuilt only when the page gave a title and the title/artist pair differs from
                // what was last rendered.
                if (nt.isNotBlank() && ultTituloNotif != "$titulo|$artista") refrescaNotif()
            } catch (_: Throwable) {
            }
        }
    }

    /** Título, artista, duración y carátula de la sesión. */
    private fun publicaMetadatos() {
        val s = sesion ?: return
        try {
            val b = MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, titulo.ifBlank { "NATTUBE" })
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artista)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "NATTUBE")
            // Duration is added only when known, so controllers show no length for 0.
            if (durMs > 0) b.putLong(MediaMetadata.METADATA_KEY_DURATION, durMs)
            arte?.let {
                b.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, it)
            }
            s.setMetadata(b.build())
        } catch (t: Throwable) {
            Dbg.nota("W", "app", "metadatos de la sesión: ${t.message}")
        }
    }

    /** Estado de la sesión según el estado de la web (2 = pausa, 3 = cargando,
     *  -1 = todavía no sabemos). Sin `forzar` solo se re-publica si cambió el
     *  estado o la duración, o si la posición proyectada se desvió 1.5 s o más. */
    private fun publicaEstado(forzar: Boolean) {
        val s = sesion ?: return
        // Buffering and page-paused take priority over sonando; before the first poll (-1) pausado
        // decides.
        val rs = when {
            estadoWeb == 3 -> PlaybackState.STATE_BUFFERING
            estadoWeb == 2 -> PlaybackState.STATE_PAUSED
            estadoWeb == -1 && pausado -> PlaybackState.STATE_PAUSED
            sonando -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        val ahora = SystemClock.elapsedRealtime()
        val corre = (rs == PlaybackState.STATE_PLAYING)
        // Example: last published at 10000 ms, playing at speed 1.5, 2000 ms ago gives a
        // projection of 13000; a poll of 13800 differs by 800 (< 1500), so nothing is sent.
        val proyectado = if (ultPos >= 0 && ultEstado == PlaybackState.STATE_PLAYING)
            ultPos + ((ahora - ultT) * velocidad).toLong() else ultPos
        if (!forzar && rs == ultEstado && durMs == ultDur && ultPos >= 0 &&
            Math.abs(proyectado - posMs) < 1500
        ) return
        try {
            val actions = (PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS) or
                (if (durMs > 0) PlaybackState.ACTION_SEEK_TO else 0L)
            s.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(actions)
                    .setState(rs, posMs, if (corre) velocidad else 0f, ahora)
                    .build()
            )
            // The snapshot is updated only after a successful publish, so a failure is retried on
            // the next poll.
            ultPos = posMs; ultT = ahora; ultEstado = rs; ultDur = durMs
        } catch (t: Throwable) {
            Dbg.nota("W", "app", "estado de la sesión: ${t.message}")
        }
    }

    /** Baja la carátula en hilo de fondo. Si falla, la notificación sale sin foto. */
    private fun cargaArte() {
        // The volatile key is read once so the checks and the thread all use the same value.
        val clave = arteClaveNueva
        if (clave.isBlank() || clave == arteClave) return
        // arteClave is claimed before downloading, so a second call with the same key starts no
        // second thread; arte is cleared so the previous track's art is not shown.
        arteClave = clave
        arte = null
        val esLocal = arteEsLocal
        // esLocal and clave are captured locals, so later field changes do not affect this thread.
        Thread {
            var bmp: Bitmap? = null
            try {
                if (esLocal) {
                    // Una bajada: la miniatura sale del uri de su job en Descargas.
                    val uri = Descargas.jobs.firstOrNull { it.id == clave }?.uri
                    // loadThumbnail exists only on API 29+; below that, downloaded items get no
                    // art.
                    if (!uri.isNullOrBlank() && Build.VERSION.SDK_INT >= 29) {
                        bmp = contentResolver.loadThumbnail(Uri.parse(uri), Size(512, 512), null)
                    }
                } else {
                    val c =
                        URL("https://i.ytimg.com/vi/$clave/hqdefault.jpg").openConnection() as HttpURLConnection
                    c.connectTimeout = 6000
                    c.readTimeout = 8000
                    c.inputStream.use { bmp = BitmapFactory.decodeStream(it) }
                }
            } catch (_: Throwable) {
            }
            // On failure nothing is posted, and the card stays without a picture.
            val b = bmp ?: return@Thread
            handler.post {
                // Drops results for a track that is no longer current, for example after a skip
                // during the download, and after a stop.
                if (arteClave == clave && enFg) {
                    arte = b
                    publicaMetadatos()
                    refrescaNotif()
                }
            }
        }.start()
    }

    private fun crearCanal() {
        if (Build.VERSION.SDK_INT < 26) return
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL, "Controles de reproducción",
                NotificationManager.IMPORTANCE_LOW // sin sonido ni heads-up
            ).apply {
                setShowBadge(false)
                // The controls stay visible in full on the lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        // Se borra el canal viejo de reproducción.
        try {
            nm.deleteNotificationChannel("reproduccion")
        } catch (_: Throwable) {
        }
    }

    /**
     * The explicit package keeps these broadcasts inside this app; FLAG_UPDATE_CURRENT refreshes
     * an existing matching PendingIntent.
     */
    private fun broadcastIntent(accion: String, rc: Int): PendingIntent =
        PendingIntent.getBroadcast(
            this, rc,
            Intent(accion).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun accion(ico: Int, txt: String, action: String, rc: Int): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, ico), txt, broadcastIntent(action, rc)
        ).build()

    private fun notif(): Notification {
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, CANAL)
        else Notification.Builder(this)
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // "Moving forward" means the service is playing and the page does not report pause; it
        // drives the icon, the label, the fallback text and the ongoing flag.
        val adelante = sonando && estadoWeb != 2
        b.setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titulo.ifBlank { "NATTUBE" })
            .setContentText(artista.ifBlank { if (adelante) "Reproduciendo" else "En pausa" })
            .setContentIntent(abrir)
            .setOngoing(adelante) // solo en curso mientras suena; descartable en pausa
            .setOnlyAlertOnce(true)
            .setColor(0xFFE62117.toInt())
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(
                accion(
                    android.R.drawable.ic_media_previous,
                    "Anterior",
                    A_ANT,
                    1
                )
            )
            .addAction(
                accion(
                    if (adelante) android.R.drawable.ic_media_pause
                    else android.R.drawable.ic_media_play,
                    if (adelante) "Pausa" else "Reproducir", A_PLAY, 2
                )
            )
            .addAction(
                accion(
                    android.R.drawable.ic_media_next,
                    "Siguiente",
                    A_NEXT,
                    3
                )
            )
        // The compact view shows all three actions, in the order previous, play/pause, next.
        b.setStyle(
            Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2).also { st ->
                try {
                    // The session token links the card to the MediaSession for the system media
                    // controls.
                    sesion?.let { st.setMediaSession(it.sessionToken) }
                } catch (_: Throwable) {
                }
            }
        )
        arte?.let { b.setLargeIcon(it) }
        if (Build.VERSION.SDK_INT >= 31)
            // On API 31+ the card is shown without the usual foreground-service delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        // Recorded here so that sondea() can detect a title change.
        ultTituloNotif = "$titulo|$artista"
        return b.build()
    }

    private fun refrescaNotif() {
        // Nothing is posted before promotion or after pararYa(), so a late artwork callback or
        // poll cannot bring back a dismissed card.
        if (!enFg) return
        try {
            getSystemService(NotificationManager::class.java).notify(ID, notif())
        } catch (t: Throwable) {
            Dbg.nota("W", "app", "no pude actualizar la notificación: ${t.message}")
        }
    }

    /**
     * The service cannot be bound; it is driven only by start intents and by the direct path in
     * estado().
     */
    override fun onBind(i: Intent?): IBinder? = null
}
