package lat.nrh.musicayoutube

import android.net.Uri
import androidx.core.content.pm.ShortcutManagerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class PanelTest {
    @Before fun red() = Servidor.instala()

    private val app get() = App.instancia

    /** The page's log: notes come back, limpiar empties it, the header and the saved copy, and a crash told once at the next start. */
    @Test fun registroDeDiagnostico() {
        val nt = puente(panel())
        Dbg.nota("I", "prueba", "hola")
        assertTrue(nt.dbgLeer().contains(" I [prueba] hola\n"))
        nt.dbgLimpiar()
        assertEquals("", nt.dbgLeer())
        assertTrue(nt.dbgCabecera().startsWith("NATTUBE 3.25"))
        assertTrue(nt.dbgGuardar("texto").startsWith("Descargas/NATTUBE/NATTUBE_registro_"))

        val arranca = { Dbg::class.java.getDeclaredField("archivo").apply { isAccessible = true }.set(Dbg, null); Dbg.init(app) }
        arranca()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("roto"))
        arranca()
        assertTrue(nt.dbgCierrePrevio().contains("CRASH: java.lang.IllegalStateException: roto"))
        assertEquals("", nt.dbgCierrePrevio())
    }

    /** A local file is served in exactly the range the page asks for, and the launcher shortcuts come in id order. */
    @Test fun archivoLocalPorTramosYAtajosOrdenados() {
        val f = wav("local", 1)
        val a = panel()
        val r = pide(a, BuildConfig.WEB_URL + "nt/f?u=" + Uri.encode(Uri.fromFile(f).toString()), "bytes=100-109")
        assertEquals(206, r.statusCode)
        assertEquals("bytes 100-109/${f.length()}", r.responseHeaders["Content-Range"])
        assertEquals(f.readBytes().copyOfRange(100, 110).toList(), r.data.readBytes().toList())
        assertEquals(listOf("1_descargas", "2_alarmas"), ShortcutManagerCompat.getDynamicShortcuts(app).sortedWith(ShortcutIdComparator()).map { it.id })
    }
}
