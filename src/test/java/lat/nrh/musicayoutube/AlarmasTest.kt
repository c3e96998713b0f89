package lat.nrh.musicayoutube

import android.app.AlarmManager
import android.media.RingtoneManager
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class AlarmasTest {
    @Before fun red() = Servidor.instala()

    /** Saved alarm → scheduled → its intent fires AlarmaService, which sounds, is snoozed and is stopped. */
    @Test fun alarmaProgramadaSuenaSePosponeYSeDetiene() {
        val app = App.instancia
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val tono = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tono), ShadowMediaPlayer.MediaInfo(60_000, 0))
        Alarmas.guarda(app, """[{"id":7,"h":7,"m":30,"d":127,"et":"Arriba","pm":5,"pmax":1}]""")
        val disparo = am.scheduledAlarms.single { it.alarmClockInfo != null }
        assertEquals(AlarmaCalc.proxima(7, 30, 127, System.currentTimeMillis()), disparo.triggerAtMs)

        fun suena(alarma: ShadowAlarmManager.ScheduledAlarm): AlarmaService {
            am.fireAlarm(alarma)
            espera { shadowOf(app).peekNextStartedService() != null }
            val s = Robolectric.buildService(AlarmaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
            espera { Dbg.leer().contains("suena $tono") }
            return s
        }
        suena(disparo)
        assertEquals("Arriba", AlarmaService.sesion!!.alarma.getString("et"))
        assertTrue(Dbg.leer().contains("#7 DISPARA"))

        app.sendBroadcast(android.content.Intent(app, AlarmaReceiver::class.java).setAction(Alarmas.ACC_POS))
        espera { AlarmaService.sesion == null }
        val pospuesta = am.scheduledAlarms.filter { it.alarmClockInfo != null }.minBy { it.triggerAtMs }
        assertTrue(pospuesta.triggerAtMs - System.currentTimeMillis() in 4 * 60_000L..5 * 60_000L)

        suena(pospuesta)
        assertEquals(1, AlarmaService.sesion!!.posUsadas)
        assertFalse("pmax 1 ya usada", Alarmas.posponer(app))
        app.sendBroadcast(android.content.Intent(app, AlarmaReceiver::class.java).setAction(Alarmas.ACC_DET))
        espera { AlarmaService.sesion == null }
        assertTrue(Dbg.leer().contains("fin del sonido: botón Detener"))
    }

    @Test fun reglasDelDespertador() {
        // Thursday 24 Dec 2026, 10:00.
        val jueves = Calendar.getInstance().apply { clear(); set(2026, Calendar.DECEMBER, 24, 10, 0) }.timeInMillis
        val hora = 3_600_000L
        // One-shot: later today, else tomorrow; exactly now counts.
        assertEquals(jueves + 2 * hora, AlarmaCalc.proxima(12, 0, 0, jueves))
        assertEquals(jueves + 21 * hora, AlarmaCalc.proxima(7, 0, 0, jueves))
        assertEquals(jueves, AlarmaCalc.proxima(10, 0, 0, jueves))
        // Monday only (bit 0), across the week end; Thursday (bit 3) already past today → next week.
        assertEquals(jueves + (4 * 24 - 3) * hora, AlarmaCalc.proxima(7, 0, 1, jueves))
        assertEquals(jueves + (7 * 24 - 3) * hora, AlarmaCalc.proxima(7, 0, 1 shl 3, jueves))
        // No weekday bit: none.
        assertEquals(-1L, AlarmaCalc.proxima(7, 0, 0x80, jueves))

        assertEquals("una vez", AlarmaCalc.resumenDias(0))
        assertEquals("todos los días", AlarmaCalc.resumenDias(0x7F))
        assertEquals("L X D", AlarmaCalc.resumenDias(1 or 4 or 64))

        assertTrue(AlarmaCalc.puedePosponer(2, 3))
        assertFalse(AlarmaCalc.puedePosponer(3, 3))
        assertTrue("0 no limita", AlarmaCalc.puedePosponer(50, 0))
    }
}
