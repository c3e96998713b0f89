/*
 * Turns two sharp shakes of the phone into a call to the NT_agita script hook in the main
 * activity. actualiza registers the accelerometer listener on the main thread only while the
 * option is on and something is playing, either the native player or the web side flagged through
 * suenaWeb. onSensorChanged counts one shake per crossing above MAG_PICO. The detector rearms only
 * after the magnitude falls below MAG_REPOSO, and it fires after two shakes at most VENTANA apart.
 * After each firing, ANTIREBOTE must pass before another.
 */
package lat.nrh.musicayoutube

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock

/**
 * Sacudir el cel dos veces pide la siguiente canción.
 * Detector nativo por acelerómetro que cuenta picos.
 */
object Agitar : SensorEventListener {
    /**
     * Gravity alone is about 9.8 m/s², so a phone at rest sits below this threshold.
     */
    private const val MAG_REPOSO = 16.0   // << por debajo = el cel está quieto
    private const val MAG_PICO = 28.0     // >> por encima = una sacudida
    private const val VENTANA = 1500L     // máx. entre 2 sacudidas seguidas
    private const val ANTIREBOTE = 2500L  // pausa mínima entre disparos

    /**
     * Application context kept so actualiza(null) can reuse it; until one is given, actualiza does
     * nothing.
     */
    private var ctx: Context? = null
    private var registrado = false
    @Volatile private var webSuena = false // ver suenaWeb()
    // estado del detector por PICOS (una sacudida = cruzar MAG_PICO);
    // y se cuentan 2 sacudidas seguidas, no la duración sostenida
    private var alto = false
    private var tPico = 0L      // último momento en que cruzó el pico
    private var cnt = 0         // sacudidas en la ventana actual
    private var t0 = 0L         // momento de la sacudida anterior
    private var ult = 0L        // último disparo (antirrebote)

    private fun prefs(c: Context) =
        c.getSharedPreferences("nt_agitar", Context.MODE_PRIVATE)

    /**
     * The option is on by default.
     */
    fun activado(c: Context) = prefs(c).getBoolean("on", true)

    fun configurar(c: Context, on: Boolean) {
        prefs(c.applicationContext).edit().putBoolean("on", on).apply()
        actualiza(c)
    }

    // El sensor escucha mientras algo suena: el reproductor nativo
    // o el lado web, que se marca con suenaWeb().
    fun suenaWeb(c: Context, on: Boolean) {
        // Skips re-evaluating when the flag does not change.
        if (webSuena == on) return
        webSuena = on
        actualiza(c)
    }

    fun actualiza(c: Context? = null) {
        if (c != null) ctx = c.applicationContext
        val app = ctx ?: return
        Nat.enMain {
            val quiere = activado(app) &&
                (Nat.player?.playWhenReady == true || webSuena)
            val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
                ?: return@enMain
            if (quiere && !registrado) {
                val s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                    ?: return@enMain
                // registerListener returns false on failure, leaving registrado false so a later
                // actualiza retries.
                registrado = sm.registerListener(this, s,
                    SensorManager.SENSOR_DELAY_GAME)
                // Clears counts so shakes from before registration never combine with new ones.
                cnt = 0; alto = false
                Dbg.nota("I", "agitar", "detector nativo " + (if (registrado) "activo" else "NO pudo activarse"))
            } else if (!quiere && registrado) {
                sm.unregisterListener(this)
                registrado = false
                Dbg.nota("I", "agitar", "detector nativo en reposo")
            }
        }
    }

    /**
     * Unregisters unconditionally, whatever the option or playback state.
     */
    fun soltar() {
        actualiza(null)
        val app = ctx ?: return
        Nat.enMain {
            val sm = app.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            sm?.unregisterListener(this)
            registrado = false
        }
    }

    override fun onSensorChanged(e: SensorEvent) {
        // Vector magnitude; (20, 15, 10) gives √725 ≈ 26.9, which is not a peak.
        val m = Math.sqrt((e.values[0] * e.values[0] +
            e.values[1] * e.values[1] +
            e.values[2] * e.values[2]).toDouble())
        val ahora = SystemClock.elapsedRealtime()
        if (m < MAG_REPOSO) { alto = false; return }   // quieto: rearma
        // Peaks closer than 180 ms are treated as one shake.
        if (m > MAG_PICO && !alto && ahora - tPico > 180) {
            alto = true
            tPico = ahora
            // Shakes at 1000 and 2000 ms give cnt = 2 and fire; a second at 3000 ms is 2000 > 1500
            // apart, so cnt restarts at 1.
            if (ahora - t0 > VENTANA) cnt = 0          // ventana vencida: reinicia
            t0 = ahora
            cnt++
            if (cnt >= 2 && ahora - ult > ANTIREBOTE) {
                ult = ahora; cnt = 0
                Dbg.nota("I", "agitar", "2 sacudidas (m=${m.toInt()}) → siguiente")
                // The script guard makes the call do nothing when NT_agita is undefined.
                MainActivity.instancia?.js("window.NT_agita && NT_agita()")
            }
        }
    }

    /**
     * Accuracy changes do not affect detection.
     */
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}
}
