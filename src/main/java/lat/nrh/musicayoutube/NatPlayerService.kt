/*
 * Runs the app's single ExoPlayer inside a MediaSessionService and publishes it through Nat.player
 * for other code. A listener reduces the player's state to a small code and pushes it to the
 * webapp through MainActivity.instancia.js. A ForwardingPlayer wraps the player for the
 * MediaSession, so the notification's previous/next buttons become JavaScript commands instead of
 * playlist seeks. A 400 ms ticker copies position and duration into Nat. onDestroy stops the
 * ticker, releases the player and session, and resets Nat.
 */
package lat.nrh.musicayoutube

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Servicio de reproducción en segundo plano. Aloja el ExoPlayer global y la
 * MediaSession: al minimizar, la música sigue y la notificación muestra los
 * botones (play/pausa, anterior, siguiente).
 *
 * Los botones anterior/siguiente no dependen de la cola interna del player:
 * se reenvían a la webapp.
 */
class NatPlayerService : MediaSessionService() {

    /**
     * This field is set once in onCreate and cleared in onDestroy. onGetSession hands it to every
     * controller.
     */
    private var sesion: MediaSession? = null

    /**
     * The ticker reposts itself on Nat.main every 400 ms until onDestroy removes it. Negative
     * positions are clamped to 0, and the duration is only updated once the player knows a
     * positive value.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = Nat.player
            if (p != null) {
                Nat.pos = p.currentPosition.coerceAtLeast(0L)
                val d = p.duration
                if (d != C.TIME_UNSET && d > 0) Nat.dur = d
            }
            Nat.main.postDelayed(this, 400)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Buffer holgado: arranca a reproducir con 3,5 s cargados y guarda hasta 60 s.
        val cargaHolgada = DefaultLoadControl.Builder()
            .setBufferDurationsMs(20000, 60000, 3500, 5000)
            .build()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            ) // maneja el foco de audio (pausa si entra una llamada)
            .setHandleAudioBecomingNoisy(true) // pausa al desconectarse los auriculares
            .setLoadControl(cargaHolgada)
            .setWakeMode(C.WAKE_MODE_NETWORK) // CPU y red despiertos durante el streaming
            .build()
        Nat.player = player
        player.addListener(object : Player.Listener {
            // Holds the time of the previous state change, so each log line can report how long
            // the player stayed in the earlier state.
            private var tEstado = System.currentTimeMillis()

            // Avisa a la webapp el estado: 0 terminó, 1 reproduce, 2 pausa, 3 cargando
            private fun envia() {
                // STATE_IDLE falls through to else, so an idle player that is meant to play
                // reports 3 (loading). For example, READY with playWhenReady false gives 2.
                val st = when {
                    player.playbackState == Player.STATE_ENDED -> 0
                    player.playbackState == Player.STATE_BUFFERING -> 3
                    player.playbackState == Player.STATE_READY ->
                        if (player.playWhenReady) 1 else 2
                    else -> if (player.playWhenReady) 3 else 2
                }
                // Nat.st caches the last value sent, so repeated callbacks with the same result do
                // not call the webapp again.
                if (st != Nat.st) {
                    Nat.st = st
                    MainActivity.instancia?.js("window.NT_ev && NT_ev($st)")
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                val nombre = when (state) {
                    Player.STATE_IDLE -> "inactivo"
                    Player.STATE_BUFFERING -> "cargando"
                    Player.STATE_READY -> "listo"
                    else -> "terminó"
                }
                // This only applies when the player is actually set to play and its volume is
                // below full. In that case the volume is handed to Nat.subeCuandoEstable once the
                // player is ready.
                if (state == Player.STATE_READY && player.volume < 0.99f && player.playWhenReady) {
                    Nat.subeCuandoEstable(player)
                }
                Dbg.nota("I", "player", "estado: $nombre (tras ${System.currentTimeMillis() - tEstado} ms) pos=${player.currentPosition} ms de ${player.duration}")
                tEstado = System.currentTimeMillis()
                envia()
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                Dbg.nota("I", "player", (if (playWhenReady) "play" else "pausa") + " (motivo $reason)")
                envia()
                Agitar.actualiza(applicationContext)
            }

            override fun onRenderedFirstFrame() {
                Dbg.nota("I", "player", "primer cuadro de video mostrado")
                MainActivity.instancia?.js("window.NT_vf && NT_vf()")
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                Dbg.nota("I", "player", "video ${videoSize.width}x${videoSize.height}")
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                if (!isLoading) Dbg.nota("I", "player", "carga de datos en pausa/terminada, búfer ${player.bufferedPosition} ms")
            }

            override fun onPlayerError(error: PlaybackException) {
                Dbg.nota("E", "player", "ERROR ${error.errorCodeName} (${error.errorCode}): ${error.message} · causa: ${error.cause} · pos=${player.currentPosition}")
                // The error path sets Nat.st directly and skips envia. Because -2 never matches a
                // normal code, the next state change is always re-sent.
                Nat.st = -2 // error de reproducción
                MainActivity.instancia?.js("window.NT_ev && NT_ev(-2)")
            }
        })

        // El prev/next va a la webapp, no a la cola interna del player.
        val puente = object : ForwardingPlayer(player) {
            // The next/previous commands are added to whatever the real player offers, so the
            // buttons show even with a single media item loaded.
            override fun getAvailableCommands(): Player.Commands =
                super.getAvailableCommands().buildUpon()
                    .addAll(
                        Player.COMMAND_SEEK_TO_NEXT,
                        Player.COMMAND_SEEK_TO_PREVIOUS,
                        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
                    ).build()

            // Los comandos de lista siempre se anuncian como disponibles.
            override fun isCommandAvailable(command: Int): Boolean = when (command) {
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> true
                else -> super.isCommandAvailable(command)
            }

            // Nothing is done on the player here; the webapp decides which track comes next.
            override fun seekToNext() {
                MainActivity.instancia?.js("window.NT_cmd && NT_cmd('next')")
            }
            override fun seekToNextMediaItem() = seekToNext()
            override fun seekToPrevious() {
                MainActivity.instancia?.js("window.NT_cmd && NT_cmd('prev')")
            }
            override fun seekToPreviousMediaItem() = seekToPrevious()
        }

        // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top instead of
        // stacking a new one.
        val intentActividad = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // The session is built on the forwarding wrapper, not on the raw player, so controllers
        // see the remapped next/previous commands.
        sesion = MediaSession.Builder(this, puente)
            .setSessionActivity(intentActividad)
            .build()
        addSession(sesion!!)

        val proveedor = DefaultMediaNotificationProvider.Builder(this).build()
        proveedor.setSmallIcon(R.drawable.ic_notif)
        setMediaNotificationProvider(proveedor)

        Nat.main.post(ticker)
        Agitar.actualiza(applicationContext)
    }

    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? = sesion

    /** Al cerrar la app: el servicio se detiene si no está reproduciendo. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = Nat.player
        // If playback is active, the service keeps running after the task is swiped away.
        if (p == null || !p.playWhenReady) stopSelf()
    }

    override fun onDestroy() {
        // The ticker is removed first, so it stops reading Nat.player before the player is
        // released and the field is nulled.
        Nat.main.removeCallbacks(ticker)
        Agitar.soltar()
        // Here player is the session's wrapper, and releasing it forwards to the ExoPlayer before
        // the session itself is released.
        sesion?.run { player.release(); release() }
        sesion = null
        Nat.player = null
        // -1 is a reset value distinct from the listener's codes, so a new service's first envia
        // always notifies the webapp.
        Nat.st = -1
        super.onDestroy()
    }
}
