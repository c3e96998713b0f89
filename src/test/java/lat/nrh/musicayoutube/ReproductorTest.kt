package lat.nrh.musicayoutube

import android.app.Notification
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class ReproductorTest {
    @Before fun red() = Servidor.instala()

    private val app get() = App.instancia

    /** With the account paid, the panel plays a local file in the native player and drives it; the page hears each state. */
    @Test fun reproductorNativoSuenaYObedece() {
        cuenta(false)
        espera { Registro.avisar(app, true); !Registro.bloqueado() }
        val f = wav("natTono", 60)
        val a = panel()
        val nt = puente(a)
        val js = { shadowOf(a.web).lastEvaluatedJavascript }
        nt.natArchivo(Uri.fromFile(f).toString(), "Tono", "Prueba", "")
        val i = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == NatPlayerService::class.java.name }
        val servicio = Robolectric.buildService(NatPlayerService::class.java, i).create().startCommand(0, 1)
        try {
            espera(100) { js() == "window.NT_ev && NT_ev(1)" }
            espera(100) { JSONObject(nt.natJson()).getLong("dur") == 60000L }
            // Robolectric's audio sink may play the track out at once (NT_ev(0)); paused and seeked, it is ready at 2 s either way.
            nt.natPause()
            nt.natSeek(2000)
            nt.natRate(1.5f)
            espera(100) { js() == "window.NT_ev && NT_ev(2)" && JSONObject(nt.natJson()).getLong("pos") == 2000L }
            assertEquals(1.5f, Nat.player!!.playbackParameters.speed)
            // Stop pressed while a track change waits out its pause after the fade: the next track never loads.
            Nat.player!!.volume = 1f
            nt.natPlay()
            nt.natArchivo(Uri.fromFile(f).toString(), "Otro", "Prueba", "")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            nt.natDetener()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Nat.PAUSA_CAMBIO_MS))
            espera(100) { JSONObject(nt.natJson()).getInt("st") == -1 && Nat.player!!.mediaItemCount == 0 }
        } finally { servicio.destroy() }
    }

    /** The page's state shows the playback card; its Siguiente button reaches the page, and detener ends the card. */
    @Test fun tarjetaDeReproduccionMandaSusBotonesALaPagina() {
        val a = panel()
        val nt = puente(a)
        nt.reproEstado(true, "Tema", "Canal", false)
        val i = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ReproService::class.java.name }
        val c = Robolectric.buildService(ReproService::class.java, i).create().startCommand(0, 1)
        try {
            val n = shadowOf(c.get()).lastForegroundNotification
            assertEquals("Tema", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals(listOf("Anterior", "Pausa", "Siguiente"), n.actions.map { it.title.toString() })
            n.actions[2].actionIntent.send()
            espera { shadowOf(a.web).lastEvaluatedJavascript == "window.NT_cmd && NT_cmd('next')" }
            nt.reproDetener()
            espera { shadowOf(c.get()).isStoppedBySelf }
        } finally { c.destroy() }
    }

    /** The detector listens only while on and something sounds; two shakes call the page's NT_agita. */
    @Test fun dosSacudidasPidenLaSiguiente() {
        val a = panel()
        val nt = puente(a)
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val acel = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val golpe = { m: Float -> sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acel).setValues(floatArrayOf(m, 0f, 0f)).build()) }
        val reloj = { ms: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
        try {
            nt.agitar(true)
            assertFalse(sm.hasListener(Agitar))
            nt.suenaWeb(true)
            assertTrue(sm.hasListener(Agitar))
            reloj(3000); golpe(30f); golpe(5f)
            reloj(300); golpe(30f)
            espera { shadowOf(a.web).lastEvaluatedJavascript == "window.NT_agita && NT_agita()" }
            nt.agitar(false)
            assertFalse(sm.hasListener(Agitar))
        } finally { nt.suenaWeb(false) }
    }
}
