/*
 * Shows an incoming message as a phone call: in call mode it rings and waits for an answer,
 * otherwise it shows the text straight away. The message data comes from the intent extras and is
 * read again on onNewIntent until the user responds. Answering switches to the message screen and
 * starts playback. Playback prefers a local audio file, downloads it from the given URL when
 * missing, and falls back to TextToSpeech. The respondido flag and the id being reset to 0
 * together ensure the acknowledgement is registered at most once, whether it comes from a button
 * or from onDestroy.
 */
package lat.nrh.musicayoutube

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * Mensaje en estilo llamada: suena el timbre y, al contestar, se muestra el
 * mensaje y se lee en voz alta (voz natural si hay archivo, si no TextToSpeech).
 */
class MensajeActivity : Activity(), TextToSpeech.OnInitListener {
    /**
     * Message id from the intent. A value of 0 means there is nothing to acknowledge, and visto
     * sets it back to 0 after acknowledging.
     */
    private var id = 0
    private var titulo = ""
    private var texto = ""
    /**
     * Any value other than "llamada", including an unexpected one, skips the ringing screen and
     * shows the message with only a close button.
     */
    private var modo = "llamada"      // "llamada" o, si no, mensaje directo
    private var audio = ""            // URL de la nota de voz natural (si vino)
    private var tts: TextToSpeech? = null
    /**
     * Becomes true only after onInit has set a Spanish language, so speaking before that point is
     * deferred.
     */
    private var ttsListo = false
    /**
     * Records a speak request made while the engine was still starting; onInit consumes it once
     * and clears it.
     */
    private var hablarAlListo = false
    private var mp: MediaPlayer? = null
    /** True while the voice file downloads; its posted callback will play it. */
    private var bajando = false
    /**
     * Set by contestar or rechazar. After that, new intents are ignored and onDestroy acknowledges
     * the message.
     */
    private var respondido = false
    private var ring: Ringtone? = null
    private var estado: TextView? = null
    private lateinit var raiz: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 30 s after each sonar call. It stops the ring but keeps both buttons, so the user can
     * still answer a missed call.
     */
    private val cortaTimbre = Runnable {
        pararTimbre()
        estado?.text = "Llamada perdida · puedes contestar"
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, dp(24) gives 66.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // setShowWhenLocked and setTurnScreenOn exist only from API 27, so older devices show the
        // screen normally.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        // Must run before painting, because both screens read titulo, texto and modo.
        leer(intent)
        // quita la notificación del aviso
        try {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(MensajePersona.ID_NOTI)
        } catch (_: Throwable) {
        }

        raiz = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(56), dp(24), dp(40))
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#14122A"), Color.parseColor("#2A2145")),
            )
        }
        setContentView(raiz)

        if (modo == "llamada") pintarLlamando() else pintarMensaje(false)
    }

    /** Un intent nuevo mientras no se ha respondido reemplaza el mensaje y repinta la pantalla. */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        // The intent is still stored with setIntent, but an answered or rejected message is not
        // replaced.
        if (respondido) return
        leer(i)
        // In call mode pintarLlamando rings again. In message mode this is the only place the
        // previous ring is stopped.
        pararTimbre()
        if (modo == "llamada") pintarLlamando() else pintarMensaje(false)
    }

    /** (re)lee de los extras del intent qué mensaje muestra esta instancia. */
    private fun leer(i: Intent) {
        id = i.getIntExtra("id", 0)
        titulo = i.getStringExtra("titulo") ?: "Un mensaje para ti"
        texto = i.getStringExtra("texto") ?: ""
        modo = i.getStringExtra("modo") ?: "llamada"
        audio = i.getStringExtra("audio") ?: ""
    }

    // ---------- construcción de vistas ----------

    private fun tv(t: String, sp: Float, color: String, bold: Boolean = false, centro: Boolean = true) =
        TextView(this).apply {
            text = t
            textSize = sp
            setTextColor(Color.parseColor(color))
            if (bold) setTypeface(null, android.graphics.Typeface.BOLD)
            if (centro) gravity = Gravity.CENTER
        }

    /** avatar circular con la inicial */
    private fun avatar() = TextView(this).apply {
        text = "N"; textSize = 44f; setTextColor(Color.WHITE)
        setTypeface(null, android.graphics.Typeface.BOLD)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor("#6C4DFF")) }
        layoutParams = LinearLayout.LayoutParams(dp(110), dp(110)).apply { topMargin = dp(8); bottomMargin = dp(18) }
    }

    private fun redondo(simbolo: String, colorHex: String, label: String, onClick: () -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setPadding(dp(18), 0, dp(18), 0)
            addView(TextView(this@MensajeActivity).apply {
                text = simbolo; textSize = 30f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.parseColor(colorHex)) }
                layoutParams = LinearLayout.LayoutParams(dp(72), dp(72))
                contentDescription = label
                setOnClickListener { onClick() }
            })
            addView(tv(label, 13f, "#D8D3F0").apply { setPadding(0, dp(8), 0, 0) })
        }

    private fun fila(vararg v: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        v.forEach { addView(it) }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(28) }
    }

    // ---------- pantalla: ¿contestar? ----------

    private fun pintarLlamando() {
        raiz.removeAllViews()
        raiz.addView(avatar())
        raiz.addView(tv("NATTUBE", 28f, "#FFFFFF", bold = true))
        val est = tv("te está llamando…", 16f, "#B9B3D6")
        raiz.addView(est)
        estado = est
        raiz.addView(tv(titulo, 20f, "#FFFFFF", bold = true).apply { setPadding(0, dp(28), 0, 0) })
        // A zero-height view with weight 1 takes the free space and pushes the button row to the
        // bottom.
        raiz.addView(View(this).apply { layoutParams = LinearLayout.LayoutParams(1, 0, 1f) })
        raiz.addView(fila(
            redondo("✕", "#D93025", "Ahora no") { rechazar() },
            redondo("✆", "#1E9E57", "Contestar") { contestar() },
        ))
        // Every repaint of the call screen restarts the ring and its 30 s timer.
        sonar()
    }

    /** toca el timbre en bucle; a los 30 s se corta y queda como llamada perdida */
    private fun sonar() {
        try {
            pararTimbre()
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ring = RingtoneManager.getRingtone(this, uri)?.apply {
                // Looping is only available from API 28, so on older devices the ringtone plays
                // once before the timer fires.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
            // Clearing first keeps a single pending cut-off, even if sonar is called repeatedly.
            handler.removeCallbacks(cortaTimbre)
            handler.postDelayed(cortaTimbre, 30_000)
        } catch (t: Throwable) {
            Dbg.nota("W", "mensaje", "timbre: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    private fun pararTimbre() {
        handler.removeCallbacks(cortaTimbre)
        try { ring?.stop() } catch (_: Throwable) {}
        ring = null
    }

    private fun contestar() {
        // Set first so that a new intent or onDestroy arriving later treats the message as
        // answered.
        respondido = true
        pararTimbre()
        pintarMensaje(true)
        hablar()
    }

    private fun rechazar() {
        respondido = true
        pararTimbre()
        // Acknowledges before finish. onDestroy then calls visto again, but because id is already
        // 0 nothing is sent twice.
        visto()
        finish()
    }

    // ---------- pantalla: el mensaje (leído en voz alta) ----------

    private fun pintarMensaje(conVoz: Boolean) {
        raiz.removeAllViews()
        raiz.addView(avatar())
        raiz.addView(tv(titulo, 22f, "#FFFFFF", bold = true))
        val scroll = ScrollView(this).apply {
            // Zero height with weight 1 lets the scroll area fill the space between the title and
            // the buttons, so long texts scroll.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(18) }
        }
        val cuerpo = tv(texto, 20f, "#EDEAFB").apply {
            setPadding(dp(8), dp(8), dp(8), dp(8))
            setLineSpacing(0f, 1.2f)
        }
        scroll.addView(cuerpo)
        raiz.addView(scroll)
        // After answering, Repetir replays the voice and Colgar closes. In direct mode there is
        // only Cerrar.
        raiz.addView(if (conVoz)
            fila(
                redondo("🔊", "#2D6CDF", "Repetir") { hablar() },
                redondo("✕", "#D93025", "Colgar") { colgar() },
            )
        else
            fila(redondo("✓", "#1E9E57", "Cerrar") { colgar() })
        )
    }

    /** Colgar/Cerrar: detiene la voz, marca el mensaje como visto y cierra. */
    private fun colgar() {
        try { tts?.stop() } catch (_: Throwable) {}
        pararAudio()
        visto()
        finish()
    }

    /** registra el ack del mensaje y avisa */
    private fun visto() {
        // Messages without a positive id are never acknowledged.
        if (id > 0) {
            Registro.agregarAck(this, id)
            Registro.avisar(applicationContext, true)
            id = 0   // una sola vez: repetir/cerrar/colgar no avisan de nuevo
        }
    }

    // ---------- voz ----------

    private fun pararAudio() {
        try { mp?.stop() } catch (_: Throwable) {}
        try { mp?.release() } catch (_: Throwable) {}
        mp = null
    }

    /**
     * Each call first stops any speech or file in progress, so Repetir restarts from the beginning
     * instead of overlapping. While the voice file still downloads, a call does nothing: the
     * download plays it when done.
     */
    private fun hablar() {
        if (bajando) return   // la descarga en curso ya va a sonar
        try { tts?.stop() } catch (_: Throwable) {}
        pararAudio()
        // Voz natural: usa el archivo local; si falta, lo baja primero.
        // El TextToSpeech queda solo como respaldo si no hay voz natural.
        val idActual = id
        val archivo = MensajePersona.archivoAudio(this, idActual)
        // A file of 1000 bytes or less is ignored and handled by the URL or TTS paths below, as is
        // a file that fails to play.
        if (archivo.exists() && archivo.length() > 1000) {
            if (sonarArchivo(archivo)) return
        }
        // With no URL there is nothing to download, so the text is spoken with TextToSpeech.
        if (audio.isBlank()) {
            hablarTts()
            return
        }
        val ctx = applicationContext
        bajando = true
        Thread {
            val descargada = MensajePersona.descargarAudio(ctx, idActual, audio)
            // The download runs off the main thread, and the result is posted back to the main
            // looper to touch the player and the engine.
            handler.post {
                bajando = false
                // The activity may have closed during the download, and playing after that would
                // sound with no screen.
                if (isFinishing || isDestroyed) return@post
                // Plays the same file path that was checked before the download. If the download
                // failed or playback fails, the text is spoken instead.
                if (!descargada || !sonarArchivo(archivo)) {
                    hablarTts()
                }
            }
        }.start()
    }

    private fun sonarArchivo(f: File): Boolean {
        return try {
            // prepare is synchronous on a local file, so start follows immediately. mp is assigned
            // first, so a failing step still leaves the player for pararAudio to release.
            MediaPlayer().apply {
                mp = this
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                setDataSource(f.absolutePath)
                prepare()
                start()
            }
            true
        } catch (t: Throwable) {
            Dbg.nota("W", "mensaje", "no se pudo reproducir la voz natural: ${t.message ?: t.javaClass.simpleName}")
            // Returning false tells the caller to try the next source.
            pararAudio()
            false
        }
    }

    private fun hablarTts() {
        // The first call only creates the engine and leaves the request pending; onInit replays
        // it.
        if (tts == null) {
            hablarAlListo = true
            tts = TextToSpeech(applicationContext, this)
            return
        }
        // If the language setup failed, ttsListo stays false and the request just stays pending,
        // so only the text is shown.
        if (!ttsListo) { hablarAlListo = true; return }
        val yo = Registro.alias(this)
        // Adds a greeting with the alias unless the text already starts with "hola"
        // (case-insensitive, ignoring leading spaces). For example, alias A and texto "Te llamo
        // luego" gives "Hola A. Te llamo luego".
        val frase = (if (yo.isNotBlank() && !texto.trimStart().startsWith("hola", true))
            "Hola $yo. " else "") + texto
        try {
            // QUEUE_FLUSH drops anything still queued, so repeating does not stack utterances.
            tts?.speak(frase, TextToSpeech.QUEUE_FLUSH, null, "mensaje")
        } catch (t: Throwable) {
            Dbg.nota("W", "mensaje", "voz: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            // sin voz: el texto ya está en pantalla
            Dbg.nota("W", "mensaje", "sin voz en este celular: se muestra solo el texto")
            return
        }
        val t = tts ?: return
        // Tries Peruvian Spanish first and then generic Spanish. Missing data or no support in
        // both cases leaves the engine unused.
        var r = t.setLanguage(Locale("es", "PE"))
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            r = t.setLanguage(Locale("es"))
        }
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            Dbg.nota("W", "mensaje", "sin voz en español: se muestra solo el texto")
            return
        }
        ttsListo = true
        // The flag is cleared before calling hablarTts so that the request runs once.
        if (hablarAlListo) { hablarAlListo = false; hablarTts() }
    }

    override fun onDestroy() {
        // Releases the ring timer, the player and the engine whichever way the activity ends,
        // including system destruction.
        pararTimbre()
        pararAudio()
        try { tts?.stop(); tts?.shutdown() } catch (_: Throwable) {}
        // Solo si ya se contestó o rechazó se marca como visto.
        if (respondido) visto()
        super.onDestroy()
    }
}
