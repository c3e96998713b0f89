/*
 * Sets up app-wide state when the process starts, then starts a background daemon thread that
 * initializes the YoutubeDL and FFmpeg engines and afterwards updates yt-dlp if due. The
 * companion's two latches let other threads wait for each stage: listo opens when the init attempt
 * ends, whether it succeeded or failed, and actualizado opens when the update step ends. The flags
 * ok, error and versionMotor are volatile so waiting threads see what the init thread wrote.
 */
package lat.nrh.musicayoutube

import android.app.Application
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instancia = this
        Dbg.init(this)
        Descargas.cargar(this)

        Thread {
            val t0 = System.currentTimeMillis()
            try {
                YoutubeDL.getInstance().init(this)
                FFmpeg.getInstance().init(this)
                ok = true
            } catch (e: Throwable) { // VM/Error, no solo Exception
                error = "${e}"
                Dbg.e(TAG, "no arrancó el motor", e)
            }
            Dbg.i(TAG, "motor listo en ${System.currentTimeMillis() - t0} ms")
            // Counted down on both success and failure, so esperarMotor never waits out its whole
            // timeout just because init threw.
            listo.countDown()
            // Tras liberar `listo`, se actualiza yt-dlp como mucho una vez
            // cada 12 h, y solo si el motor arrancó.
            try {
                val sp = getSharedPreferences("motor", MODE_PRIVATE)
                val ultimo = sp.getLong("ult_upd", 0)
                // The interval is 12 × 3,600,000 = 43,200,000 ms, which fits in Int. On first run
                // ultimo is 0, so the update always runs once.
                if (ok && System.currentTimeMillis() - ultimo > 12 * 3_600_000) {
                    actualizarMotor()
                    // actualizarMotor catches its own errors, so a failed update still records the
                    // time and waits another 12 h.
                    sp.edit().putLong("ult_upd", System.currentTimeMillis()).apply()
                }
            } finally {
                Dbg.i(TAG, "actualización terminada a los ${System.currentTimeMillis() - t0} ms")
                // In finally so actualizado opens even if reading preferences or updating throws.
                actualizado.countDown()
            }
        }.apply { name = "motor-init"; isDaemon = true }.start()
    }

    companion object {
        const val TAG = "MusicaYT"
        lateinit var instancia: App
        @Volatile var ok = false
        // Se libera cuando termina el intento de iniciar el motor.
        val listo = CountDownLatch(1)
        // Se libera cuando termina la posible actualización de yt-dlp.
        val actualizado = CountDownLatch(1)

        // Espera a que el motor se inicie, con tope en segundos; true si quedó listo.
        fun esperarMotor(seg: Long = 90): Boolean {
            // await returns false on timeout; the && ok also gives false when init finished but
            // failed.
            return listo.await(seg, TimeUnit.SECONDS) && ok
        }
        @Volatile var error = ""
        @Volatile var versionMotor = ""
    }

    // Actualiza yt-dlp, guarda la versión en `versionMotor` y devuelve un resumen.
    fun actualizarMotor(): String = try {
        // A null result from the update shows as an empty part of the returned summary.
        val resultado = YoutubeDL.getInstance().updateYoutubeDL(this, YoutubeDL.UpdateChannel.STABLE)
        versionMotor = YoutubeDL.getInstance().version(this) ?: ""
        "ok ${resultado?.toString() ?: ""} $versionMotor"
    } catch (e: Throwable) { Dbg.w(TAG, "no se pudo actualizar yt-dlp", e); "error: ${e.message}" }
}
