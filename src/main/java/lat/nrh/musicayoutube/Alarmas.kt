/*
 * Keeps a list of wake-up alarms as a JSON array in the "alarmas" preferences, schedules each one
 * with AlarmManager, handles its firing and snoozes, and keeps local copies of its first songs so
 * it can sound without a network. guarda validates and stores the list, cancels removed ids, and
 * then calls programa and precalienta. programa schedules exact fire intents plus an earlier
 * pre-notice aimed at AlarmaReceiver, whose extras id, t and snooze match the parameters of
 * dispara. dispara records the planned time, reschedules, and starts AlarmaService, falling back
 * to a plain notification if that start fails. Per-alarm state shared between these methods lives
 * in the keys ult_id (last handled planned time), prog_id (last scheduled time) and pos_id, and
 * alReiniciar compares the first two after a boot.
 */
package lat.nrh.musicayoutube

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONObject

/**
 * Despertador: lista de alarmas, programación en AlarmManager, disparo, copias locales
 * del audio y avisos del sistema.
 */
object Alarmas {

    /**
     * ACC is the action on every fire and snooze intent built by piDisp, and ACC_PRE is the action
     * on the pre-notice intent built by piPre.
     */
    const val ACC = "lat.nrh.nattube.ALARMA"
    const val ACC_PRE = "lat.nrh.nattube.ALARMA_PRE"
    const val ACC_DET = "lat.nrh.nattube.ALARMA_DETENER"
    const val ACC_POS = "lat.nrh.nattube.ALARMA_POSPONER"
    const val CANAL = "alarma"
    const val CANAL_AVISO = "alarma_aviso"
    /**
     * Base notification id: the fallback alarm uses NOTIF+1 and lost-alarm notices use
     * NOTIF+10+(id % 50), which for non-negative ids falls between NOTIF+10 and NOTIF+59.
     */
    const val NOTIF = 4711
    /** A cuántos minutos antes del disparo se programa el pre-aviso. */
    const val PRE_MIN = 20
    /** Tope de canciones a respaldar por alarma. */
    const val MAX_PRECACHE = 4

    /**
     * One preferences file holds the list under "l" plus the per-alarm keys ult_, prog_ and pos_.
     */
    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("alarmas", Context.MODE_PRIVATE)

    /**
     * A missing key parses as "[]", and any parse failure also yields an empty array, so corrupt
     * stored text reads as no alarms instead of throwing.
     */
    fun lista(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString("l", "[]")) } catch (t: Throwable) { JSONArray() }

    /**
     * Linear scan that returns the first entry whose id matches, or null. With duplicate ids only
     * the first entry is ever seen, and an entry without an id compares as 0.
     */
    fun una(c: Context, id: Int): JSONObject? = lista(c).let { l ->
        (0 until l.length()).map { l.getJSONObject(it) }.firstOrNull { it.optInt("id") == id }
    }

    /**
     * getInt throws on an entry without "id"; guarda stores only entries that have one. Duplicate
     * ids collapse into a single element of the set.
     */
    private fun ids(l: JSONArray): Set<Int> =
        (0 until l.length()).map { l.getJSONObject(it).getInt("id") }.toSet()

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences change at once, so a
     * following lista call already sees the new array.
     */
    private fun guardaLista(c: Context, l: JSONArray) =
        prefs(c).edit().putString("l", l.toString()).apply()

    /** Hora planeada del último disparo atendido de esta [id], en millis. */
    private fun lastFired(c: Context, id: Int): Long =
        prefs(c).getLong("ult_$id", 0L)

    /**
     * Stores the planned time t rather than the actual firing time, so a second delivery of the
     * same intent carries an equal value and can be detected as a duplicate.
     */
    private fun setLastFired(c: Context, id: Int, t: Long) =
        prefs(c).edit().putLong("ult_$id", t).apply()

    /** Hora para la que se programó por última vez. Tras un reinicio sirve para detectar alarmas perdidas. */
    private fun prog(c: Context, id: Int): Long =
        prefs(c).getLong("prog_$id", 0L)

    /**
     * Recibe la lista completa desde el editor, descarta las entradas sin id o con hora
     * inválida y cancela las alarmas que ya no están.
     */
    fun guarda(c: Context, json: String): String {
        // The old ids are read before the list is overwritten, so the set difference below yields
        // exactly the removed alarms.
        val viejas = ids(lista(c))

        // Malformed JSON throws here, before anything is saved or cancelled.
        val nuevas = JSONArray(json)
        val limpia = JSONArray()
        for (i in 0 until nuevas.length()) {
            val a = nuevas.getJSONObject(i)
            if (!a.has("id")) continue
            // The default of -1 rejects a missing hour; for example h=24 or no "h" at all drops
            // the entry. Minutes are checked the same way against 0..59.
            if (a.optInt("h", -1) !in 0..23) continue
            if (a.optInt("m", -1) !in 0..59) continue
            limpia.put(a)
        }
        guardaLista(c, limpia)

        // Las alarmas que desaparecieron de la lista se cancelan y se borra su estado.
        for (borrada in viejas - ids(limpia)) {
            cancela(c, borrada)
            // The snooze counter pos_ is removed as well, so a later alarm that reuses the id
            // starts clean.
            prefs(c).edit().remove("ult_$borrada").remove("prog_$borrada").remove("pos_$borrada").apply()
        }

        Dbg.nota("I", "alarma", "guardadas ${limpia.length()} alarmas: ${resumen(limpia)}")

        // The list is saved first so that both calls read it. forzar=true clears the 20-minute
        // retry memory, so songs of newly edited alarms are fetched immediately.
        programa(c)
        precalienta(c, soloProximas = false, forzar = true)
        return estadoLista(c)
    }

    /**
     * Used only for logging. An entry without "act" counts as switched on.
     */
    private fun resumen(l: JSONArray): String =
        (0 until l.length()).joinToString(" | ") {
            val a = l.getJSONObject(it)
            "#${a.optInt("id")} ${"%02d:%02d".format(a.optInt("h"), a.optInt("m"))} ${AlarmaCalc.resumenDias(a.optInt("d"))}${if (a.optBoolean("act", true)) "" else " (apagada)"} «${a.optString("et")}»"
        }

    /**
     * Devuelve la lista con la próxima hora de disparo de cada alarma y cuántas de sus
     * canciones ya están disponibles en el teléfono.
     */
    fun estadoLista(c: Context): String {
        val l = lista(c)
        val ahora = System.currentTimeMillis()
        val salida = JSONArray()
        for (i in 0 until l.length()) {
            // Fields are added to a reparsed copy, so prox, listos and total never reach the
            // stored list.
            val a = JSONObject(l.getJSONObject(i).toString())
            // Inactive alarms get -1; active ones get whatever AlarmaCalc.proxima returns for the
            // current time.
            a.put("prox", if (a.optBoolean("act", true))
                AlarmaCalc.proxima(a.optInt("h"), a.optInt("m"), a.optInt("d"), ahora)
            else -1L)
            val items = a.optJSONArray("it")
            var listos = 0
            val total = items?.length() ?: 0
            for (j in 0 until total) {
                // listos counts the items that have a readable local source; for example, four
                // songs of which three are on the phone give listos=3 and total=4.
                if (fuenteLocal(c, items!!.getJSONObject(j)) != null) listos++
            }
            a.put("listos", listos)
            a.put("total", total)
            salida.put(a)
        }
        return salida.toString()
    }

    /**
     * Below API 31 exact alarms need no special permission, so the result is true without asking
     * AlarmManager.
     */
    fun puedeExacta(c: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || alarmManager(c).canScheduleExactAlarms()

    private fun alarmManager(c: Context) =
        c.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Las posposiciones usan otro requestCode para no pisar el disparo normal de la misma alarma. */
    private fun piDisp(c: Context, id: Int, t: Long, snooze: Int): PendingIntent {
        val i = Intent(c, AlarmaReceiver::class.java).setAction(ACC)
            .putExtra("id", id).putExtra("t", t).putExtra("snooze", snooze)
        // PendingIntent matching ignores extras, so any t and snooze rebuild the same intent for
        // cancel. Normal fires use id, every snooze uses id+2,000,000 and pre-notices use
        // id+1,000,000, so a new snooze replaces an earlier one; for ids below 1,000,000 the three
        // codes never collide.
        val code = if (snooze > 0) id + 2_000_000 else id
        return PendingIntent.getBroadcast(c, code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun piPre(c: Context, id: Int): PendingIntent {
        val i = Intent(c, AlarmaReceiver::class.java).setAction(ACC_PRE).putExtra("id", id)
        return PendingIntent.getBroadcast(c, 1_000_000 + id, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun piMostrar(c: Context): PendingIntent {
        // Request code 0 is shared by every "show" intent, and FLAG_UPDATE_CURRENT keeps a single
        // one for the app.
        val i = Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun cancela(c: Context, id: Int) {
        runCatching {
            // Cancels the normal fire, the pre-notice and any snooze; snooze value 1 is enough
            // because all snoozes share one request code.
            alarmManager(c).cancel(piDisp(c, id, 0, 0))
            alarmManager(c).cancel(piPre(c, id))
            alarmManager(c).cancel(piDisp(c, id, 0, 1))
        }
    }

    /**
     * Agenda con `setAlarmClock` todas las alarmas activas y, aparte, su pre-aviso.
     * `idDisp`/`tDisp` indican la alarma recién disparada, que se empuja para no volver
     * a elegir la misma hora.
     */
    fun programa(c: Context, idDisp: Int = -1, tDisp: Long = 0L) {
        // Each alarm has only its normal fire and its pre-notice cancelled here; a pending snooze
        // is left in place.
        val l = lista(c)
        val ahora = System.currentTimeMillis()
        for (i in 0 until l.length()) {
            val a = l.getJSONObject(i)
            val id = a.getInt("id")
            runCatching {
                alarmManager(c).cancel(piDisp(c, id, 0, 0))
                alarmManager(c).cancel(piPre(c, id))
            }
            // Se borra la hora anterior ADEMÁS de guardar la nueva: si la siguiente vuelta no
            // existe (alarma apagada, o de un solo uso ya disparada) no debe quedar una hora
            // vieja que el chequeo de perdidas tomaría por buena.
            prefs(c).edit().remove("prog_$id").apply()
            // Switched-off alarms stop here, after their intents and prog_ are cleared, so nothing
            // remains scheduled for them.
            if (!a.optBoolean("act", true)) continue
            // La alarma recién disparada se busca a partir de un minuto después de su hora.
            val base = if (id == idDisp) maxOf(ahora, tDisp + 60_000) else ahora
            // Example: an alarm planned for 07:00 and handled at 07:00:05 searches from
            // max(07:00:05, 07:01) = 07:01, so proxima cannot return 07:00 again.
            val prox = AlarmaCalc.proxima(a.getInt("h"), a.getInt("m"), a.optInt("d"), base)
            // A result of zero or below means there is no next time; prog_ stays removed.
            if (prox <= 0L) continue
            runCatching {
                // The saved prog_ sits inside the same runCatching, so it is written only when
                // scheduling succeeded; on API 31+ this call can throw when exact alarms are not
                // allowed.
                alarmManager(c).setAlarmClock(
                    AlarmManager.AlarmClockInfo(prox, piMostrar(c)),
                    piDisp(c, id, prox, 0)
                )
                // Se recuerda la hora planeada: sin esto, tras un reinicio no se puede saber
                // si la alarma se perdió o simplemente aún no tocaba.
                prefs(c).edit().putLong("prog_$id", prox).apply()
                Dbg.nota("I", "alarma", "#$id programada para ${SimpleDateFormat("EEE d-MMM HH:mm:ss", Locale("es")).format(Date(prox))} (en ${(prox - System.currentTimeMillis()) / 60000} min)")
            }.onFailure { Dbg.nota("E", "alarma", "#$id NO se pudo programar: ${it.javaClass.simpleName} ${it.message}") }
            // Pre-aviso PRE_MIN minutos antes, sólo si todavía queda margen.
            val pre = prox - PRE_MIN * 60_000L
            // The pre-notice needs at least 30 s of margin. An alarm 25 min away gets a pre-notice
            // in 5 min, while one 15 min away gets none. setAndAllowWhileIdle does not fire at an
            // exact time.
            if (pre > System.currentTimeMillis() + 30_000) {
                runCatching {
                    alarmManager(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, pre, piPre(c, id))
                }
            }
        }
    }

    /**
     * Snoozes (snooze > 0) skip the on/off check, the duplicate check and the rescheduling; they
     * only record the counter and start the service.
     */
    fun dispara(c: Context, id: Int, t: Long, snooze: Int) {
        // The alarm may have been deleted after its intent was scheduled.
        val a = una(c, id) ?: run {
            Dbg.nota("W", "alarma", "#$id disparó pero ya no existe: se ignora")
            return
        }
        if (snooze == 0) {
            if (!a.optBoolean("act", true)) {
                Dbg.nota("W", "alarma", "#$id disparó pero está apagada: se ignora")
                return
            }
            // Se compara con el `t` planeado para ignorar un disparo duplicado del mismo aviso.
            if (t > 0 && lastFired(c, id) == t) {
                // Only a planned time above zero is compared and recorded; with t=0 the duplicate
                // check does not apply.
                Dbg.nota("W", "alarma", "#$id ya sonó para ese aviso (t=$t): se ignora el duplicado")
                return
            }
            if (t > 0) setLastFired(c, id, t)
            // Una alarma sin días es de un solo uso: se apaga al disparar.
            if (a.optInt("d") == 0) {
                // The one-shot alarm is switched off and saved before programa, so programa clears
                // its prog_ and does not schedule it again.
                a.put("act", false)
                val l = lista(c)
                // Every entry with this id is replaced by the updated object.
                for (i in 0 until l.length()) if (l.getJSONObject(i).optInt("id") == id) l.put(i, a)
                guardaLista(c, l)
            }
            // Reschedules all alarms, passing this one's planned time so its next search starts
            // after t.
            programa(c, idDisp = id, tDisp = t)
            // Only reaches the page when an activity instance exists, and the script itself checks
            // that the handler is defined.
            MainActivity.instancia?.js("window.NT_alarmasCambio && NT_alarmasCambio()")
        } else {
            // The snooze number comes from posponer, which passes posUsadas+1 as the extra.
            prefs(c).edit().putInt("pos_$id", snooze).apply()
        }
        Dbg.nota("I", "alarma", "#$id DISPARA${if (snooze > 0) " (posposición $snooze)" else ""} «${a.optString("et")}» " +
            "· hora planeada=$t · ahora=${System.currentTimeMillis()} · retraso ${if (t > 0) System.currentTimeMillis() - t else 0} ms")
        // prueba=false marks a real firing, as opposed to a test start made by other callers.
        arrancaServicio(c, a, snooze, prueba = false)
    }

    /**
     * From API 26 a background start must go through startForegroundService. Any exception from
     * either call falls back to avisoSinServicio.
     */
    fun arrancaServicio(c: Context, a: JSONObject, snooze: Int, prueba: Boolean) {
        val svc = Intent(c, AlarmaService::class.java)
            .putExtra("al", a.toString()).putExtra("snooze", snooze).putExtra("prueba", prueba)
        runCatching {
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc) else c.startService(svc)
        }.onFailure {
            Dbg.nota("E", "alarma", "NO se pudo arrancar el servicio de la alarma: ${it.javaClass.simpleName} ${it.message} → aviso con sonido del sistema")
            avisoSinServicio(c, a)
        }
    }

    /**
     * Everything runs inside runCatching, so a failure here is silently ignored. The channel is
     * created on each call and plays the system default alarm sound.
     */
    private fun avisoSinServicio(c: Context, alarma: JSONObject) {
        runCatching {
            val nm = c.getSystemService(NotificationManager::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                val canal = NotificationChannel("alarma_sos", "Alarma (respaldo)", NotificationManager.IMPORTANCE_HIGH)
                canal.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
                canal.enableVibration(true)
                nm.createNotificationChannel(canal)
            }
            // The fixed id NOTIF+1 means repeated fallbacks replace one notification instead of
            // stacking.
            nm.notify(NOTIF + 1, NotificationCompat.Builder(c, "alarma_sos")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(alarma.optString("et").ifBlank { "Despertador" })
                .setContentText("Toca para abrir NATTUBE")
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(piMostrar(c))
                .setAutoCancel(true).build())
        }
    }

    /**
     * Only logs the reason and hands it to AlarmaService.pideFin.
     */
    fun detener(c: Context, razon: String) {
        Dbg.nota("I", "alarma", "detener: $razon")
        AlarmaService.pideFin(c, razon)
    }

    /**
     * Pospone `pm` minutos la alarma que está sonando, mientras no se haya agotado el
     * tope `pmax` de posposiciones.
     */
    fun posponer(c: Context): Boolean {
        // Returns false when no alarm session is active.
        val s = AlarmaService.sesion ?: return false
        val a = s.alarma
        // The snooze length defaults to 10 min and is clamped; for example pm=0 becomes 1 and
        // pm=90 becomes 60.
        val minutos = a.optInt("pm", 10).coerceIn(1, 60)
        // pmax defaults to 3; whether a value is allowed is decided by AlarmaCalc.puedePosponer.
        // The log shows "/max" only when it is above zero.
        val maxPos = a.optInt("pmax", 3)
        if (!AlarmaCalc.puedePosponer(s.posUsadas, maxPos)) {
            Dbg.nota("W", "alarma", "posponer rechazado: ya se usaron ${s.posUsadas} de $maxPos")
            return false
        }
        val id = a.getInt("id")
        val cuando = System.currentTimeMillis() + minutos * 60_000L
        // The next snooze number travels as the intent extra and comes back to dispara, which
        // stores it in pos_.
        val sig = s.posUsadas + 1
        runCatching {
            alarmManager(c).setAlarmClock(
                AlarmManager.AlarmClockInfo(cuando, piMostrar(c)),
                piDisp(c, id, cuando, sig)
            )
        }.onFailure { Dbg.nota("E", "alarma", "no pude programar la posposición: ${it.message}"); return false }
        // detener runs only after scheduling succeeded; on failure the method has already returned
        // false and the session is left as is.
        Dbg.nota("I", "alarma", "#$id POSPUESTA $minutos min (${sig}${if (maxPos > 0) "/$maxPos" else ""})")
        detener(c, "pospuesta $minutos min")
        return true
    }

    /**
     * mkdirs runs on every call, so the folder exists before any read or write.
     */
    private fun dirCache(c: Context): File =
        File(c.filesDir, "alarma").apply { mkdirs() }

    /**
     * Characters other than letters, digits, '-' and '_' are dropped; for example "ab/c?d" maps to
     * "abcd.bin", so ids that differ only in dropped characters share one file.
     */
    fun archivoCache(c: Context, vid: String): File =
        File(dirCache(c), vid.filter { it.isLetterOrDigit() || it == '-' || it == '_' } + ".bin")

    /**
     * Devuelve una fuente local legible para la canción: la descarga por `jid`, una descarga
     * de audio por `id`, la copia en caché o la `uri` guardada; null si no hay ninguna.
     */
    fun fuenteLocal(c: Context, it: JSONObject): String? {
        // The sources are tried in a fixed order: the finished download named by jid, then a
        // finished non-mp4 download of the same video id, then the cached copy, and last the
        // stored uri. Each candidate must also pass legible.
        val jid = it.optString("jid")
        if (jid.isNotBlank()) Descargas.jobs
            .firstOrNull { j -> j.id == jid && j.estado == "listo" && j.uri.isNotBlank() }
            ?.let { j -> if (legible(c, j.uri)) return j.uri }

        val vid = it.optString("id")
        if (vid.isNotBlank()) {
            // Las descargas mp4 no se usan para la alarma.
            Descargas.jobs
                .firstOrNull { j -> j.vid == vid && j.estado == "listo" && j.uri.isNotBlank()
                    && !j.tipo.startsWith("mp4") }
                ?.let { j -> if (legible(c, j.uri)) return j.uri }
            // Copia guardada por el precacheo.
            val caché = archivoCache(c, vid)
            // Copies of 20,000 bytes or less are ignored; guardaCopia rejects files below the same
            // size.
            if (caché.isFile && caché.length() > 20_000) return Uri.fromFile(caché).toString()
        }

        val uri = it.optString("uri")
        if (uri.isNotBlank() && legible(c, uri)) return uri
        return null
    }

    /** Comprueba que la uri existe y se puede abrir. */
    fun legible(c: Context, uri: String): Boolean = runCatching {
        // file: uris are checked with File.isFile, and any other scheme is checked by opening a
        // descriptor, which use closes again. Any exception counts as unreadable.
        val u = Uri.parse(uri)
        if (u.scheme == "file") File(u.path ?: "").isFile
        else c.contentResolver.openAssetFileDescriptor(u, "r")?.use { true } ?: false
    }.getOrDefault(false)

    // ── precacheo ──────────────────────────────────────────────────────────────

    @Volatile private var precalentando = false
    /** Último intento por canción, para no reintentar antes de 20 minutos. */
    private val intentos = ConcurrentHashMap<String, Long>()

    /**
     * Guarda copias locales de las primeras canciones de cada alarma activa y borra las que
     * ya no se usan. `soloProximas` limita las descargas a las alarmas de las próximas 3 horas;
     * `forzar` olvida los intentos previos.
     */
    @Synchronized
    fun precalienta(c: Context, soloProximas: Boolean, forzar: Boolean = false) {
        // A call made while a run is in progress is dropped entirely, including its forzar
        // request.
        if (precalentando) return
        if (forzar) intentos.clear()
        // The flag is set before the thread starts and cleared in its finally block, so an
        // exception cannot leave it stuck.
        precalentando = true
        val app = c.applicationContext
        Thread {
            var wl: PowerManager.WakeLock? = null
            try {
                // Partial wake lock with an 8-minute timeout. Because it is not reference counted,
                // one release frees it.
                wl = (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nattube:precalentar")
                    .apply { setReferenceCounted(false); acquire(8 * 60_000L) }
                // The application context is used because the thread can outlive the caller.
                val l = lista(app)
                val ahora = System.currentTimeMillis()
                // queda collects the ids of the first MAX_PRECACHE songs of every active alarm
                // before the soloProximas filter, so copies kept for later alarms are not deleted
                // by the cleanup; copies belonging to switched-off alarms are deleted.
                val queda = HashSet<String>()
                for (i in 0 until l.length()) {
                    val a = l.getJSONObject(i)
                    if (!a.optBoolean("act", true)) continue
                    val items = a.optJSONArray("it") ?: continue
                    for (j in 0 until minOf(items.length(), MAX_PRECACHE)) {
                        val vid = items.getJSONObject(j).optString("id")
                        if (vid.isNotBlank()) queda.add(vid)
                    }
                    // Example: an alarm 2 h away is processed, while one 4 h away, or one with no
                    // next time, downloads nothing in this run.
                    if (soloProximas) {
                        val prox = AlarmaCalc.proxima(a.optInt("h"), a.optInt("m"), a.optInt("d"), ahora)
                        // prox<0: no hay próximo disparo.
                        if (prox < 0 || prox - ahora > 3 * 60 * 60_000L) continue
                    }
                    for (j in 0 until minOf(items.length(), MAX_PRECACHE)) {
                        val it = items.getJSONObject(j)
                        // Songs that already have any readable local source are not downloaded
                        // again.
                        if (fuenteLocal(app, it) != null) continue
                        val vid = it.optString("id")
                        if (vid.isBlank()) continue
                        // The attempt time is stored before the download, so failed downloads also
                        // wait. Example: an attempt at 06:00 means calls at 06:10 skip the song
                        // and a call at 06:21 retries it.
                        val ult = intentos[vid] ?: 0L
                        if (ahora - ult < 20 * 60_000L) continue
                        intentos[vid] = ahora
                        // Downloads run one after another on this thread.
                        guardaCopia(app, it)
                    }
                }
                // Se borran las copias de canciones que ya no están en ninguna alarma.
                for (f in (dirCache(app).listFiles() ?: emptyArray())) {
                    if (!f.name.endsWith(".bin")) continue
                    if (!queda.contains(f.nameWithoutExtension)) {
                        f.delete(); Dbg.nota("I", "alarma", "copia de alarma borrada (ya no se usa): ${f.name}")
                    }
                }
            } catch (t: Throwable) {
                Dbg.nota("W", "alarma", "preparar el audio falló: ${t.javaClass.simpleName} ${t.message}")
            } finally {
                // Cleared before the release, so a new run can start even if releasing the wake
                // lock throws.
                precalentando = false
                runCatching { wl?.release() }
            }
        }.apply { name = "alarma-precalentar"; isDaemon = true; start() }
    }

    /** Baja una canción a un .bin con pedidos por rangos. */
    private fun guardaCopia(c: Context, x: JSONObject) {
        // "d" is read as a duration in seconds; a missing value gives 0 and passes the limit.
        val vid = x.optString("id")
        val t0 = System.currentTimeMillis()
        // Más de 15 min: no se guarda copia.
        if (x.optLong("d") > 15 * 60) {
            // A song longer than 900 s gets no copy.
            Dbg.nota("I", "alarma", "«${x.optString("t").take(40)}» dura más de 15 min: no se guarda copia, sonará por internet")
            return
        }
        // An exception from Resolver or a null result both end the method with only a log entry.
        val r = runCatching { Resolver.resolver(vid, 0) }.getOrNull() ?: run {
            Dbg.nota("W", "alarma", "no pude preparar «${x.optString("t").take(40)}» (sin enlace)"); return
        }
        // The download goes to .tmp and is renamed only after it fully succeeds, so fuenteLocal
        // never sees a partial .bin.
        val tmp = File(dirCache(c), "$vid.tmp")
        val final = archivoCache(c, vid)
        try {
            // total is -1 while still unknown, and becomes -2 when a 200 reply gives no length.
            var total = -1L; var bajado = 0L
            FileOutputStream(tmp).use { out ->
                val buf = ByteArray(64 * 1024)
                // The loop runs while the total is unknown or not yet reached.
                while (total < 0 || bajado < total) {
                    // 1 MB por pedido.
                    val hasta = bajado + 1_048_576L - 1
                    val conn = (URL(r.url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 10_000; readTimeout = 15_000
                        // A Range header supplied by the resolver is skipped so that this
                        // request's own range takes its place.
                        r.headers.forEach { (k, v) -> if (!k.equals("Range", true)) setRequestProperty(k, v) }
                        setRequestProperty("Range", "bytes=$bajado-$hasta")
                    }
                    val code = conn.responseCode
                    // Any reply other than 200 or 206 aborts the download; the catch block then
                    // removes the .tmp file.
                    if (code != 200 && code != 206) { conn.disconnect(); throw IOException("HTTP $code") }
                    val rango = conn.getHeaderField("Content-Range")
                    if (rango != null) {
                        // Example: "bytes 0-1048575/5000000" sets total to 5000000. A non-numeric
                        // total such as "*" leaves total unchanged.
                        rango.substringAfter('/').toLongOrNull()?.let { total = it }
                    } else if (code == 200) {
                        // A 200 reply without a usable length sets total to -2.
                        total = conn.contentLengthLong.takeIf { it > 0 } ?: -2L
                    }
                    var leido = 0L
                    conn.inputStream.use { `in` ->
                        while (true) { val n = `in`.read(buf); if (n < 0) break; out.write(buf, 0, n); leido += n }
                    }
                    conn.disconnect()
                    bajado += leido
                    // A 200 reply means the server sent the whole body at once, so there is
                    // nothing left to request.
                    if (code == 200) break // el servidor ignoró el rango: ya vino todo
                    // An empty partial reply throws instead of asking for the same range forever.
                    if (leido <= 0) throw IOException("sin datos")
                    // A download above 60 MiB is abandoned.
                    if (bajado > 60L * 1024 * 1024) throw IOException("demasiado grande")
                }
            }
            // A result of under 20,000 bytes is rejected, matching the size fuenteLocal accepts.
            if (tmp.length() < 20_000) throw IOException("archivo muy pequeño")
            // Any earlier copy is deleted before the rename puts the new file in its place.
            final.delete()
            tmp.renameTo(final)
            Dbg.nota("I", "alarma", "copia lista para la alarma: «${x.optString("t").take(40)}» " +
                "${final.length() / 1024} KB en ${System.currentTimeMillis() - t0} ms")
        } catch (t: Throwable) {
            // Any failure, including the size checks, removes the partial file.
            tmp.delete()
            Dbg.nota("W", "alarma", "falló guardar «${x.optString("t").take(40)}»: ${t.javaClass.simpleName} ${t.message}")
        }
    }

    // ── canales y notificaciones sueltas ───────────────────────────────────────

    fun canales(c: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < 26) return
        val nm = c.getSystemService(NotificationManager::class.java)
        // The ringing channel is silent and does not vibrate, shows on the lock screen and may
        // bypass Do Not Disturb.
        nm.createNotificationChannel(NotificationChannel(CANAL, "Despertador sonando", NotificationManager.IMPORTANCE_HIGH).apply {
            // Sin sonido ni vibración propios del canal.
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
        })
        // Default-importance channel used by avisa.
        nm.createNotificationChannel(NotificationChannel(CANAL_AVISO, "Avisos del despertador", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /**
     * Calls canales on every use so that the channel exists, and any failure is swallowed.
     */
    fun avisa(c: Context, titulo: String, texto: String, nid: Int) {
        runCatching {
            canales(c)
            c.getSystemService(NotificationManager::class.java).notify(nid,
                NotificationCompat.Builder(c, CANAL_AVISO)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentTitle(titulo).setContentText(texto)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
                    .setAutoCancel(true).setContentIntent(piMostrar(c)).build())
        }
    }

    // ── tras un reinicio ───────────────────────────────────────────────────────

    /**
     * Vuelve a programar todas las alarmas. Si el motivo es un encendido del teléfono,
     * además avisa de las alarmas que tocaban en la última hora y no sonaron.
     */
    fun alReiniciar(c: Context, motivo: String) {
        val l = lista(c)
        val ahora = System.currentTimeMillis()
        Dbg.nota("I", "alarma", "reprogramando tras: $motivo (${l.length()} alarmas)")
        // PERDIDA: sólo al ENCENDER el teléfono, y sólo si la hora planeada cae dentro de la última hora.
        if (motivo.contains("BOOT") || motivo.contains("QUICKBOOT")) for (i in 0 until l.length()) {
            // The lost-alarm check runs only when motivo contains "BOOT".
            val a = l.getJSONObject(i)
            val id = a.getInt("id")
            val prog = prog(c, id)
            // Example: at 08:00 a prog_ of 07:30 lies inside 07:00–07:59:59 and counts as lost
            // unless ult_ already equals it. A prog_ of 0, meaning none was saved, falls outside
            // the window.
            if (a.optBoolean("act", true) && prog <= ahora - 1_000 && prog >= ahora - 3_600_000L
                && lastFired(c, id) != prog) {
                Dbg.nota("W", "alarma", "#$id se perdió: tocaba $prog y el teléfono estaba apagado")
                // Notification ids wrap every 50 alarm ids, so alarms 3 and 53 share one notice.
                avisa(c, "Alarma perdida",
                    "«${a.optString("et").ifBlank { "Despertador" }}" +
                        "» de las %02d:%02d no sonó porque el teléfono estaba apagado."
                            .format(a.optInt("h"), a.optInt("m")), NOTIF + 10 + (id % 50))
                // Marcada como disparada: no se avisa dos veces de la misma perdida.
                setLastFired(c, id, prog)
            }
        }
        // Must run after the check, because programa removes and rewrites every prog_ with the
        // next time.
        programa(c)
        // Only songs of alarms due within 3 h are downloaded after a restart.
        precalienta(c, soloProximas = true)
    }
}
