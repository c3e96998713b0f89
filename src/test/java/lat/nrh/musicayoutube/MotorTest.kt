package lat.nrh.musicayoutube

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class MotorTest {
    @Before fun red() = Servidor.instala()

    private val app get() = App.instancia
    /** The panel asks for a link: the engine resolves it, the cache keeps it, and its token serves the bytes. */
    @Test fun enlaceSeResuelveSeGuardaYSeSirvePorToken() {
        val f = wav("enlaceAudio", 3)
        val a = panel()
        val e = JSONObject(puente(a).enlace("enlaceAudio", 0))
        assertEquals(3000, e.getLong("d"))
        assertTrue(app.getSharedPreferences("resolver_cache", 0).getString("c", "")!!.contains("enlaceAudiom0"))
        JSONObject(puente(a).enlace("enlaceAudio", 0))
        assertTrue(Dbg.leer().contains("enlace guardado"))

        val r = pide(a, e.getString("u"), "bytes=10-19")
        assertEquals(206, r.statusCode)
        assertEquals("bytes 10-19/${f.length()}", r.responseHeaders["Content-Range"])
        assertEquals(f.readBytes().copyOfRange(10, 20).toList(), r.data.readBytes().toList())
        // Each newly issued token serves, also once older ones are being dropped.
        repeat(400) { assertEquals(206, pide(a, JSONObject(puente(a).enlace("enlaceAudio", 0)).getString("u"), "bytes=0-1").statusCode) }
    }

    /** A download ends as a file in MediaStore, listed by Descargas, and eliminar removes both. */
    @Test fun descargaQuedaListadaYSeElimina() {
        val fuente = wav("descargaMp3", 2).copyTo(File(System.getProperty("nattube.medios"), "descargaMp3.mp3"), true)
        val cr = shadowOf(app.contentResolver)
        val guardado = ByteArrayOutputStream()
        cr.registerOutputStream(Uri.parse("content://media/external/audio/media/1"), guardado)
        val nt = puente(panel())
        val id = JSONObject(nt.descargar("descargaMp3", "Tema", "Canal", "mp3", 2)).getString("id")
        val svc = shadowOf(app).nextStartedService
        assertEquals(DescargaService::class.java.name, svc.component!!.className)
        Robolectric.buildService(DescargaService::class.java, svc).create().startCommand(0, 1)
        espera { JSONArray(nt.descargas()).getJSONObject(0).getString("estado") == "listo" }
        val j = JSONArray(nt.descargas()).getJSONObject(0)
        assertEquals("Música › NATTUBE › Canal - Tema.mp3", j.getString("archivo"))
        assertEquals(fuente.length(), guardado.size().toLong())

        assertEquals("", nt.eliminar(id, true))
        assertEquals("[]", nt.descargas())
        assertEquals(j.getString("uri"), cr.deletedUris.single().toString())
    }

    /** A forced check finds none when the server's code is this one, then a newer one ("lista"). */
    @Test fun actualizacionNingunaYNueva() {
        val v = File(System.getProperty("nattube.version")!!)
        v.writeText("""{"code":48}""")
        val nt = puente(panel())
        espera { nt.actBuscar(); Dbg.leer().contains("estado: al_dia") }
        v.writeText("""{"code":49,"name":"3.26","notas":"arreglos"}""")
        espera { nt.actBuscar(); JSONObject(nt.actEstado()).getString("estado") == "lista" }
        val e = JSONObject(nt.actEstado())
        assertEquals(49, e.getInt("code"))
        assertEquals("3.26", e.getString("nombre"))
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == android.content.Intent.ACTION_VIEW })
    }

    /** The error paths: an unknown id gives no link, a failing engine ends the download in error, an unreadable version.json changes nothing. */
    @Test fun erroresDelMotorYDelServidor() {
        File(System.getProperty("nattube.version")!!).writeText("no es json")
        val nt = puente(panel())
        assertEquals("", nt.enlace("noExiste123", 0))
        assertTrue(Dbg.leer().contains("Video unavailable"))

        val medios = System.clearProperty("nattube.medios")
        try {
            nt.descargar("sinMotor123", "t", "c", "m4a", 1)
            Robolectric.buildService(DescargaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            espera { JSONArray(nt.descargas()).getJSONObject(0).getString("estado") == "error" }
            assertTrue(JSONArray(nt.descargas()).getJSONObject(0).getString("error").contains("failed to initialize"))
            nt.limpiar()
            assertEquals("[]", nt.descargas())
        } finally { System.setProperty("nattube.medios", medios) }

        espera { nt.actBuscar(); Dbg.leer().contains("no pude revisar") }
        assertEquals("al_dia", JSONObject(nt.actEstado()).getString("estado"))
    }
}
