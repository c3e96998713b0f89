/*
 * Checks a remote version descriptor on a background thread, at most once every three hours unless
 * forced or at startup, and records any newer version in the "actualizador" preferences with state
 * "lista". estadoJson reports what was stored, and recienActualizada compares the installed
 * version code with the last one seen to announce a completed update once. The shared enCurso flag
 * keeps checks from overlapping. The "ultimo" timestamp is written only after a response has been
 * read and parsed. Only a forced check opens the download link outside the app.
 */
package lat.nrh.musicayoutube

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Autoactualizador simple, sin cuentas:
 *  - Pregunta /version.json como mucho una vez cada 3 horas.
 *  - Si hay versión nueva, se guarda en las opciones con estado "lista".
 *  - Con forzar=true la descarga se entrega al navegador.
 */
object Actualizador {

    /**
     * The JSON must carry a numeric "code"; "name", "notas", "urgente" and "url" are optional.
     */
    private const val URL_VER = "https://updates.example/version.json"
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms.
     */
    private const val CADA = 3 * 60 * 60 * 1000L  // revisión máx. una vez cada 3 h
    private const val JOB_ID_VIEJO = 7301         // se cancela de instalaciones previas

    @Volatile var visible = false
    /**
     * Set before the thread starts and cleared in its finally block, so a failed check never
     * blocks later ones.
     */
    @Volatile private var enCurso = false

    private fun prefs(c: Context) =
        c.getSharedPreferences("actualizador", Context.MODE_PRIVATE)

    private fun estado(c: Context, e: String) {
        prefs(c).edit().putString("estado", e).apply()
        Dbg.nota("I", "actualizador", "estado: $e")
    }

    /** No programa revisiones; solo cancela el job de versiones
     *  anteriores. */
    fun programa(ctx: Context) {
        try {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE)
                    as JobScheduler
            js.cancel(JOB_ID_VIEJO)
        } catch (e: Throwable) {}
    }

    /** Revisión en un hilo aparte. Respeta el tope de una vez cada
     *  3 horas salvo forzar o arranque; si ya hay una revisión en
     *  curso, no duplica. */
    fun buscar(ctx: Context, forzar: Boolean = false, arranque: Boolean = false) {
        val app = ctx.applicationContext
        if (enCurso) return
        if (!forzar && !arranque) {
            val ahora = System.currentTimeMillis()
            // "ultimo" defaults to 0, so the first check always runs; last check at 1,000,000 and
            // now 5,000,000 gives 4,000,000 < 10,800,000, so it is skipped.
            if (ahora - prefs(app).getLong("ultimo", 0L) < CADA) return
        }
        enCurso = true
        Thread {
            try { revisa(app, forzar) }
            catch (e: Throwable) { Dbg.nota("W", "actualizador", "no pude revisar: ${e.message}") }
            finally { enCurso = false }
        }.start()
    }

    /** Estado de la actualización como una línea JSON. */
    fun estadoJson(c: Context): String {
        val p = prefs(c)
        // The state defaults to "al_dia" when none was stored; pct, mb and total_mb are always the
        // fixed values -1, 0 and 0 here.
        return JSONObject()
            .put("estado", p.getString("estado", "al_dia"))
            .put("code", p.getLong("sig_code", 0L))
            .put("nombre", p.getString("sig_name", ""))
            .put("notas", p.getString("sig_notas", ""))
            .put("urgente", p.getBoolean("sig_urgente", false))
            .put("pct", -1).put("mb", 0).put("total_mb", 0)
            .toString()
    }

    /** Si la versión instalada difiere de la última que se vio,
     *  regresa una línea "nombre|notas".
     *  Si no hubo cambio (o es primera vez), cadena vacía. */
    fun recienActualizada(c: Context): String {
        val p = prefs(c)
        val actual = codigoActual(c)
        val vista = p.getLong("ver_vista", 0L)
        // ver_vista is overwritten before the comparison, so a second call with the same install
        // returns an empty string.
        p.edit().putLong("ver_vista", actual).apply()
        // Seen 41 and installed 42 goes on to return "name|notes"; seen 0 (first run) or 42
        // returns "".
        if (vista == 0L || vista == actual) return ""
        val nombre = try {
            c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""
        } catch (e: Throwable) { "" }
        // Las notas guardadas solo se devuelven si corresponden a
        // esta versión (sig_code == actual).
        val notas = if (p.getLong("sig_code", 0L) == actual)
            p.getString("sig_notas", "") ?: "" else ""
        // Ya se instaló: el estado vuelve a "al_dia".
        p.edit().putString("estado", "al_dia").apply()
        return "$nombre|$notas"
    }

    @Suppress("DEPRECATION")
    private fun codigoActual(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        // API 28 and later expose the long code; older ones only the int versionCode.
        return if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode
        else pi.versionCode.toLong()
    }

    private fun revisa(c: Context, forzar: Boolean) {
        val con = (URL(URL_VER).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 30000
            setRequestProperty("User-Agent", "NATTUBE-app")
        }
        // A 4xx or 5xx reply makes inputStream throw, caught in buscar, so "ultimo" stays
        // unchanged and the next call may retry.
        val txt = try { con.inputStream.bufferedReader().use { it.readText() } } finally { con.disconnect() }
        val j = JSONObject(txt)
        val p = prefs(c)
        p.edit().putLong("ultimo", System.currentTimeMillis()).apply() // tope de 3 h

        // A missing "code" throws JSONException, caught in buscar, after "ultimo" was already
        // saved.
        val versionNueva = j.getLong("code")
        // Equal or older remote code means nothing to offer.
        if (versionNueva <= codigoActual(c)) { estado(c, "al_dia"); return }

        // Without a "name", the code itself becomes the name, e.g. "43".
        p.edit()
            .putLong("sig_code", versionNueva)
            .putString("sig_name", j.optString("name", versionNueva.toString()))
            .putString("sig_notas", j.optString("notas", ""))
            .putBoolean("sig_urgente", j.optBoolean("urgente", false))
            .apply()
        estado(c, "lista")

        // Solo al forzar: la descarga se abre en el navegador.
        if (forzar) {
            // Used when the response carries no "url".
            val urlApk = j.optString("url", "https://updates.example/app.apk")
            try {
                // The context is the application context, so NEW_TASK is required to start an
                // activity from it.
                c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlApk))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Dbg.nota("I", "actualizador", "abrí la descarga en el navegador")
            } catch (e: Throwable) {
                Dbg.nota("W", "actualizador", "no pude abrir el navegador: ${e.message}")
            }
        }
    }
}
