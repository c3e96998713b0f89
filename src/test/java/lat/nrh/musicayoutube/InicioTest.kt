package lat.nrh.musicayoutube

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class InicioTest {
    @Before fun red() = Servidor.instala()

    /** The README's start command: App starts, the launcher intent opens MainActivity with the panel. */
    @Test fun arrancaYMuestraElPanel() {
        val app = App.instancia
        val lanzador = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(MainActivity::class.java, lanzador.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val pagina = shadowOf(a.web).lastLoadedUrl
        println("NATTUBE muestra: $pagina")
        assertSame(a, MainActivity.instancia)
        assertEquals(BuildConfig.WEB_URL, pagina)
    }
}
