package lat.nrh.musicayoutube

import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
            nt.natPause()
            espera(100) { js() == "window.NT_ev && NT_ev(2)" }
            nt.natSeek(2000)
            nt.natRate(1.5f)
            espera(100) { JSONObject(nt.natJson()).getLong("pos") == 2000L }
            assertEquals(1.5f, Nat.player!!.playbackParameters.speed)
            nt.natDetener()
            espera(100) { JSONObject(nt.natJson()).getInt("st") == -1 && Nat.player!!.mediaItemCount == 0 }
        } finally { servicio.destroy() }
    }
}
