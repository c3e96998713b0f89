/*
 * Tests how the app reacts to the account server's replies, with Servidor and Cuentas standing in
 * for the network. The tests cover a queued message opening MensajeActivity, a message's voice
 * playing once, and playback being refused while the account is unpaid. Registro.avisar sends each
 * report, and espera re-runs it until the expected effect shows, because the answer arrives on
 * another thread.
 */
package lat.nrh.musicayoutube

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class RegistroTest {
    @Before fun red() = Servidor.instala()

    /** A queued message reaches MensajePersona, its screen opens, Cerrar acks it and the server drops it. */
    @Test fun mensajeSeMuestraYSuAcuseLoRetiraDelServidor() {
        val app = App.instancia
        val f = cuenta(false, JSONObject().put("id", 5).put("titulo", "Hola").put("texto", "Hola {nombre}").put("modo", "notificacion"))
        // The peek leaves the intent queued, so the next line still receives it.
        espera { Registro.avisar(app, true); shadowOf(app).peekNextStartedActivity() != null }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MensajeActivity::class.java.name, i.component!!.className)
        // The {nombre} placeholder has been filled with the account's alias.
        assertEquals("Hola Ana", i.getStringExtra("texto"))
        assertEquals("Ana", Registro.alias(app))

        val a = Robolectric.buildActivity(MensajeActivity::class.java, i).setup().get()
        val cerrar = ArrayList<View>().also { a.window.decorView.findViewsWithText(it, "Cerrar", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        cerrar.single().performClick()
        // Cuentas rewrites the accounts file without a message only once its id comes back as an
        // ack, so this waits for the ack that Cerrar sent.
        espera { Registro.avisar(app, true); !f.readText().contains("Hola {nombre}") }
    }

    /** An answered call plays its downloaded voice once, even when Repetir is tapped while the download runs. */
    @Test fun llamadaContestadaSuenaUnaSolaVoz() {
        val app = App.instancia
        wav("vozMensaje", 2)
        val voces = ArrayList<ShadowMediaPlayer>()
        // Every shadow player reports a 2000 ms source, so preparing it succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Collects every player created, so a second voice would show up as a second started
        // entry.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, s -> voces.add(s) }
        val a = Robolectric.buildActivity(MensajeActivity::class.java, Intent(app, MensajeActivity::class.java)
            .putExtra("id", 8).putExtra("texto", "Hola").putExtra("audio", Servidor.url("/m/vozMensaje.wav"))).setup().get()
        val boton = { t: String -> ArrayList<View>().also { a.window.decorView.findViewsWithText(it, t, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single() }
        boton("Contestar").performClick()
        boton("Repetir").performClick()
        espera { voces.isNotEmpty() }
        // Lets about 500 ms pass, running main-thread tasks, so a late duplicate start would have
        // time to happen.
        repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1, voces.count { it.state == ShadowMediaPlayer.State.STARTED })
        // No TextToSpeech was created, so the downloaded file was the only voice.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    /** While the server says unpaid, a track from the panel is refused and the page hears susEstado. */
    @Test fun sinPagoNoSeReproduce() {
        val app = App.instancia
        cuenta(true)
        espera { Registro.avisar(app, true); Dbg.leer().contains("cuenta sin pago") }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nt = shadowOf(a.web).getJavascriptInterface("NT") as MainActivity.Puente
        nt.natArchivo("content://media/external/audio/media/1", "t", "c", "")
        espera { shadowOf(a.web).lastEvaluatedJavascript == "window.susEstado && susEstado()" }
        // Drains every started service and stops at the first null; it fails if any of them is the
        // native player.
        while (true) assertNotEquals(NatPlayerService::class.java.name, (shadowOf(app).nextStartedService ?: break).component?.className)
    }
}
