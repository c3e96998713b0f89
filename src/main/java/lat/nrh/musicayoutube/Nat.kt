/*
 * Connects a web panel to one ExoPlayer held by a service, and runs every command on the main
 * thread. Each load command first starts the service. conPlayer then polls until the player field
 * is set. cambiaPista then fades out and waits before the real load runs. Volume ramps share
 * rampaId and pending loads share cambioId as generation counters: raising a counter makes older
 * scheduled callbacks return without acting. json() reports st, pos and dur to the panel, and
 * conVideo records the video track state; they are volatile because other threads read them.
 */
package lat.nrh.musicayoutube

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer

/**
 * NAT: el reproductor nativo (Media3/ExoPlayer) expuesto al panel. Aquí vive la
 * API de reproducción, el estado que ve el panel y la animación del cambio de
 * pista. Cada acción se ejecuta en el hilo principal.
 */
object Nat {
    /**
     * Handler on the main looper; every delayed or posted callback in this object runs on it, so
     * ramps, loads and their counters are driven from the main thread.
     */
    val main = Handler(Looper.getMainLooper())

    // Se leen y escriben desde distintos hilos.
    @Volatile var player: ExoPlayer? = null
    /**
     * -1 is the idle value that detener restores; every load sets it to 3 just before preparing.
     */
    @Volatile var st = -1
    @Volatile var pos = 0L
    @Volatile var dur = 0L
    /**
     * Only detener changes it here, incrementing it on whatever thread calls detener.
     */
    @Volatile var gen = 0
    // true = el último formato cargado traía imagen y la pista de video está activa.
    @Volatile var conVideo = false
    @Volatile var textura: TextureView? = null

    /** Estado para el panel, armado a mano como JSON. */
    fun json(): String = """{"st":$st,"pos":$pos,"dur":$dur}"""

    /** Ejecuta [f] en el hilo principal: de una si ya estamos ahí, encolado si no. */
    fun enMain(f: () -> Unit) {
        // On the main thread the block runs inline, keeping order with the caller; from any other
        // thread it is queued behind work already posted.
        if (Looper.myLooper() == Looper.getMainLooper()) f() else main.post(f)
    }

    /**
     * Consigue el ExoPlayer y ejecuta [f] tras el cambio de pista. El servicio
     * arranca de forma asíncrona, así que el primer intento suele no encontrarlo
     * vivo: se reintenta cada 100 ms, hasta 50 intentos (5 s).
     */
    private fun conPlayer(intentos: Int = 0, f: (ExoPlayer) -> Unit) {
        // Each retry re-enters through enMain, so the player null check always happens on the main
        // thread.
        enMain {
            val p = player
            when {
                // The callback never runs directly: every load passes through cambiaPista's
                // fade-and-pause logic first.
                p != null -> cambiaPista(p) { f(p) }
                // After the 50th 100 ms retry (about 5 s), the callback is dropped and the panel
                // receives -2 instead.
                intentos >= 50 -> {
                    Dbg.nota("E", "player", "el reproductor propio no arrancó (el servicio no se creó en 5 s)")
                    MainActivity.instancia?.js("window.NT_ev && NT_ev(-2)")
                }
                else -> main.postDelayed({ conPlayer(intentos + 1, f) }, 100)
            }
        }
    }

    // ── ANIMACIÓN DEL CAMBIO DE PISTA ──────────────────────────────────────
    // Fundido de 250 ms, pausa de 3,3 s y subida de 600 ms al estar estable.
    const val PAUSA_CAMBIO_MS = 3300L
    /**
     * Generation of the current volume ramp: each rampa increments it, and a pending ramp frame or
     * stability check stops when its captured copy no longer matches.
     */
    private var rampaId = 0
    /**
     * cambiaPista increments it per request and detener on each stop; a delayed load runs only if
     * neither happened during its pause.
     */
    private var cambioId = 0        // cargas pospuestas reemplazadas por una nueva

    /** Sube el volumen al terminar el buffer estable (sin peros: sube sí o sí). */
    fun subeCuandoEstable(p: ExoPlayer, intento: Int = 0) {
        // Captures the ramp generation now, so any rampa or cambiaPista that runs before the check
        // cancels it.
        val id = rampaId
        main.postDelayed({
            if (id != rampaId || p.volume >= 0.99f) return@postDelayed
            // Buffered time ahead in ms. For example, position 10 000 with 12 500 buffered gives 2
            // 500, which is enough. Checks run every 300 ms with intento 0 to 20, so at most 21
            // checks (about 6.3 s) pass before the ramp runs anyway.
            val ahead = p.bufferedPosition - p.currentPosition
            // Estable = sonando con 2 s de buffer adelante; tras 20 intentos sube igual.
            if ((p.isPlaying && ahead >= 2000) || intento >= 20) rampa(p, 1f, 600)
            else subeCuandoEstable(p, intento + 1)
        }, 300)
    }

    /** Interpola [p].volume a [hasta] en [ms] ms, 60 fps aprox, hilo principal. */
    fun rampa(p: ExoPlayer, hasta: Float, ms: Long, fin: (() -> Unit)? = null) {
        // Taking a new id claims the volume and cancels any earlier ramp; that ramp's next frame
        // sees the mismatch and stops without calling its fin.
        val id = ++rampaId
        val inicio = p.volume
        val t0 = SystemClock.uptimeMillis()
        main.post(object : Runnable {
            override fun run() {
                if (id != rampaId) return          // otra rampa tomó el volumen
                // k is the elapsed fraction clamped to 0..1. Ramping from 1.0 to 0 over 250 ms, a
                // frame at 100 ms gives k 0.4 and volume 0.6. The clamp makes a late last frame
                // land exactly on hasta.
                val k = ((SystemClock.uptimeMillis() - t0).toFloat() / ms).coerceIn(0f, 1f)
                p.volume = inicio + (hasta - inicio) * k
                // Frames repeat every 16 ms; fin runs only once k reaches 1, never when the ramp
                // is cancelled.
                if (k < 1f) main.postDelayed(this, 16)
                else fin?.invoke()
            }
        })
    }

    /**
     * Anima el cambio de pista antes de cargar [cargar]: si algo suena, fundido
     * 250 ms → pausa 3,3 s → carga. Si NO hay nada sonando: carga de una,
     * arrancando en silencio. La pausa es por callback + id de generación,
     * nunca un sleep: una segunda pista mientras se espera reemplaza a la primera.
     */
    fun cambiaPista(p: ExoPlayer, cargar: () -> Unit) {
        // Every request takes a new id, even on the direct path, so it also cancels a load still
        // waiting out an earlier pause.
        val id = ++cambioId
        // If nothing is playing or the volume is already 0.05 or lower, no fade is needed and the
        // load happens at once.
        if (!p.isPlaying || p.volume <= 0.05f) {
            rampaId++            // anula una subida de volumen todavía en curso
            p.volume = 0f
            // The volume stays at 0 after this load; this method does not raise it.
            cargar()
            return
        }
        // 250 ms fade to silence. If a newer ramp takes over, this callback never runs and this
        // request schedules no load.
        rampa(p, 0f, 250) {
            p.volume = 0f        // al silencio
            p.pause()
            // The id check drops this load if another cambiaPista or detener ran during the 3.3 s
            // wait.
            main.postDelayed({ if (id == cambioId) cargar() }, PAUSA_CAMBIO_MS)
        }
    }

    // ── ÓRDENES ────────────────────────────────────────────────────────────

    /** Ejecuta [f] y anota cualquier excepción en vez de dejarla escapar. */
    fun seguro(donde: String, f: () -> Unit) {
        // Catching Throwable means errors as well as exceptions are logged, with class name and
        // message, and never rethrown.
        try { f() } catch (e: Throwable) {
            Dbg.nota("E", "app", "$donde falló: ${e.javaClass.simpleName}: ${e.message.orEmpty()}")
        }
    }

    /** Se asegura de que el servicio del reproductor exista. */
    fun asegurarServicio(ctx: android.content.Context) {
        // Explicit intent for NatPlayerService, shared by the start attempt and the bind fallback.
        val i = android.content.Intent(ctx, NatPlayerService::class.java)
        try {
            ctx.startService(i)
        } catch (e: Throwable) {
            // startService puede fallar en segundo plano: se enlaza el servicio
            // para que se cree de todos modos.
            Dbg.nota("W", "player", "startService bloqueado en segundo plano (${e.javaClass.simpleName}): me enlazo al servicio")
            try {
                // The application context is used so the binding does not depend on the lifetime
                // of ctx.
                ctx.applicationContext.bindService(i, conexion, android.content.Context.BIND_AUTO_CREATE)
            } catch (e2: Throwable) {
                Dbg.nota("E", "player", "no pude crear el servicio del reproductor: ${e2.message}")
            }
        }
    }

    // Conexión vacía: el bind sólo sirve para que el servicio se cree.
    private val conexion = object : android.content.ServiceConnection {
        override fun onServiceConnected(n: android.content.ComponentName?, s: android.os.IBinder?) {}
        override fun onServiceDisconnected(n: android.content.ComponentName?) {}
    }

    /** Reproduce una URL remota con sus headers. */
    fun cargarUrl(
        ctx: android.content.Context, url: String, headers: Map<String, String>,
        t: String, c: String, thumb: String, durMs: Long
    ) {
        // When Registro.bloqueado() is true nothing loads: a warning is logged and the panel gets
        // its susEstado call.
        if (Registro.bloqueado()) {
            Dbg.nota("W", "registro", "reproducción bloqueada por falta de pago")
            MainActivity.instancia?.js("window.susEstado && susEstado()")
            return
        }
        // The service is started before waiting, because conPlayer only polls the player field and
        // never creates the player.
        asegurarServicio(ctx)
        conPlayer { p ->
            Dbg.nota("I", "player", "abro audio/video de ${try{java.net.URI(url).host}catch(e:Throwable){"?"}} · «${t.take(50)}»")
            // User-Agent aparte porque DefaultHttpDataSource lo lee por separado;
            // el resto de los headers van como request properties.
            val ua = headers["User-Agent"] ?: headers["user-agent"]
            // DefaultMediaSourceFactory picks the media type from the item, reading through the
            // header-carrying HTTP factory.
            val fuente = androidx.media3.exoplayer.source.DefaultMediaSourceFactory(
                androidx.media3.datasource.DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setDefaultRequestProperties(headers.filterKeys { !it.equals("User-Agent", true) })
                    .also { f -> if (ua != null) f.setUserAgent(ua) }
            ).createMediaSource(item(url, t, c, thumb))
            // State is set only when the load really runs, after any fade and pause; dur comes
            // from durMs rather than from the player.
            st = 3; pos = 0; dur = durMs; conVideo = false
            // Sin video: la pista de imagen no se decodifica.
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build()
            // setMediaSource replaces whatever was loaded; prepare plus playWhenReady start
            // playback once enough is buffered.
            p.setMediaSource(fuente)
            p.prepare()
            p.playWhenReady = true
        }
    }

    /** Reproduce un archivo local por su URI. */
    fun cargarArchivo(
        ctx: android.content.Context, uri: String, t: String, c: String, thumb: String
    ) {
        if (Registro.bloqueado()) {
            Dbg.nota("W", "registro", "reproducción bloqueada por falta de pago")
            MainActivity.instancia?.js("window.susEstado && susEstado()")
            return
        }
        asegurarServicio(ctx)
        conPlayer { p ->
            st = 3; pos = 0; dur = 0
            // setMediaItem leaves URI resolution to the player's own default media source factory.
            p.setMediaItem(item(uri, t, c, thumb))
            p.prepare()
            p.playWhenReady = true
        }
    }

    /**
     * Title and artist come from the caller; the album title is always the fixed NATTUBE text.
     */
    private fun item(uri: String, t: String, c: String, thumb: String): MediaItem =
        MediaItem.Builder()
            .setUri(Uri.parse(uri))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t).setArtist(c).setAlbumTitle("NATTUBE")
                    .build()
            ).build()

    /** Fuente HTTP con los headers del formato; el User-Agent va aparte. */
    private fun http(h: Map<String, String>): androidx.media3.datasource.DefaultHttpDataSource.Factory {
        // Same split as in cargarUrl: the agent goes through setUserAgent, and every other header
        // becomes a default request property.
        val ua = h["User-Agent"] ?: h["user-agent"]
        return androidx.media3.datasource.DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(h.filterKeys { !it.equals("User-Agent", true) })
            .also { if (ua != null) it.setUserAgent(ua) }
    }

    /**
     * Reproduce un formato con imagen (la opción «▶ VIDEO» del panel). Si [a] no
     * es null son dos streams (video sin audio + audio aparte) y se mezclan en
     * un MergingMediaSource; si es null el video ya trae su audio y va solo.
     * La pista de video arranca HABILITADA y la textura ya está adjunta.
     */
    fun cargarAV(
        ctx: android.content.Context, v: Resolver.R, a: Resolver.R?,
        t: String, c: String, thumb: String, durMs: Long
    ) {
        if (Registro.bloqueado()) {
            Dbg.nota("W", "registro", "reproducción bloqueada por falta de pago")
            MainActivity.instancia?.js("window.susEstado && susEstado()")
            return
        }
        asegurarServicio(ctx)
        conPlayer { p ->
            Dbg.nota("I", "player",
                "abro VIDEO de ${try{java.net.URI(v.url).host}catch(e:Throwable){"?"}}" +
                (if (a != null) " + audio aparte" else " (formato único)") + " · «${t.take(50)}»")
            val sv = androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(http(v.headers))
                .createMediaSource(item(v.url, t, c, thumb))
            // With a separate audio stream both progressive sources are merged and played as one
            // item; the audio source uses a bare MediaItem with no metadata.
            val fuente = if (a != null)
                androidx.media3.exoplayer.source.MergingMediaSource(sv,
                    androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(http(a.headers))
                        .createMediaSource(MediaItem.fromUri(Uri.parse(a.url))))
            else sv
            st = 3; pos = 0; dur = durMs; conVideo = true
            // Video ON y textura ADJUNTA: arranca ya con imagen.
            p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()
            // The texture is attached before prepare so the first frames can render; if textura is
            // null, no surface is set.
            textura?.let { p.setVideoTextureView(it) }
            p.setMediaSource(fuente)
            p.prepare()
            p.playWhenReady = true
        }
    }

    /**
     * El chip 📺 del panel: prende/apaga la pista de video del MISMO item sin
     * recargar; al prender, adjunta la textura.
     */
    fun videoPista(on: Boolean) = enMain {
        // conVideo is updated even when there is no player yet.
        conVideo = on
        val p = player ?: return@enMain
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !on).build()
        // Turning video off only disables the track; the texture stays attached.
        if (on) textura?.let { p.setVideoTextureView(it) }
    }

    // ── Acciones del panel ───────────────────────────────────────────────────
    fun play() = enMain {
        // A new ramp to full volume bumps rampaId, cancelling any fade-out in progress along with
        // its fin callback, such as the timer's pause.
        player?.let { if (it.volume < 0.99f) rampa(it, 1f, 200) }  // aborta fade-outs previos
        player?.play()
    }
    fun pause() = enMain { player?.pause() }

    /**
     * Temporizador con fundido: baja el volumen en [ms] ms, pausa y deja el
     * volumen a tope para el próximo play.
     */
    fun fundidoYPausa(ms: Long) = enMain {
        val p = player
        // If the player exists but is not playing, it is paused directly; with no player, nothing
        // happens.
        if (p != null && p.isPlaying) {
            // Volume is reset to 1 after pausing so the next play is audible; if play() or another
            // ramp intervenes, this fin never runs.
            rampa(p, 0f, ms) { p.pause(); p.volume = 1f; Dbg.nota("I", "player", "temporizador: fundido terminado, pausado") }
        } else p?.pause()
    }
    fun seek(ms: Long) = enMain { player?.seekTo(ms) }
    fun rate(f: Float) = enMain { player?.setPlaybackSpeed(f) }
    /** Sube la generación y corta la reproducción, con un fundido breve si algo suena. */
    fun detener() {
        // gen rises at once on the calling thread, before the stop itself is queued to the main
        // thread.
        gen++
        enMain {
            cambioId++   // anula una carga pospuesta que aún espera su pausa
            val p = player ?: run { st = -1; conVideo = false; return@enMain }
            // Same 0.05 threshold as cambiaPista: a 150 ms fade only when audible. The fade's end
            // also restores volume to 1 and resets st and conVideo.
            if (p.isPlaying && p.volume > 0.05f)
                rampa(p, 0f, 150) { p.stop(); p.clearMediaItems(); p.volume = 1f; st = -1; conVideo = false }
            else { p.stop(); p.clearMediaItems(); st = -1; conVideo = false }
        }
    }
}
