/*
 * The account client. avisar reports this install and the acks of seen messages to the account
 * server (BuildConfig.WEB_URL + "api/registro") on a background thread; from its reply it keeps
 * bloqueado and alias in the "registro" preferences, drops the acks that were sent and hands each
 * message to MensajePersona.recibir. Until a reply says otherwise the account counts as unpaid.
 */
package lat.nrh.musicayoutube

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Cuenta del usuario: estado de pago, alias, mensajes y sus acuses. */
object Registro {

    private const val URL_REG = BuildConfig.WEB_URL + "api/registro"
    /** Sin forzar, no se vuelve a avisar antes de 15 minutos del último aviso que funcionó. */
    private const val CADA = 15 * 60 * 1000L

    @Volatile private var enCurso = false

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("registro", Context.MODE_PRIVATE)

    /** El alias que dio el servidor la última vez ("" si ninguno). */
    fun alias(c: Context): String = prefs(c).getString("alias", "") ?: ""

    /** true mientras la última respuesta dijo que la cuenta no está pagada (o aún no hubo respuesta). */
    fun bloqueado(): Boolean = prefs(App.instancia).getBoolean("bloqueado", true)

    /** Identificador de esta instalación, creado la primera vez. */
    private fun instalacion(c: Context): String = prefs(c).getString("inst", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("inst", it).apply() }

    private fun acks(c: Context): JSONArray =
        try { JSONArray(prefs(c).getString("acks", "[]")) } catch (_: Throwable) { JSONArray() }

    /** Guarda el acuse del mensaje visto hasta que el servidor lo reciba. */
    @Synchronized
    fun agregarAck(c: Context, id: Int) {
        val l = acks(c)
        if ((0 until l.length()).none { l.optInt(it) == id }) l.put(id)
        prefs(c).edit().putString("acks", l.toString()).apply()
    }

    /** Informa al servidor en un hilo aparte; un fallo solo se anota y el estado se conserva. */
    fun avisar(c: Context, forzar: Boolean) {
        val app = c.applicationContext
        if (enCurso) return
        if (!forzar && System.currentTimeMillis() - prefs(app).getLong("ultimo", 0L) < CADA) return
        enCurso = true
        Thread {
            try { informa(app) }
            catch (e: Throwable) { Dbg.nota("W", "registro", "no pude avisar: ${e.javaClass.simpleName} ${e.message}") }
            finally { enCurso = false }
        }.start()
    }

    private fun informa(c: Context) {
        val enviados = acks(c)
        val cuerpo = JSONObject().put("inst", instalacion(c)).put("app", BuildConfig.APPLICATION_ID)
            .put("ver", BuildConfig.VERSION_CODE).put("acks", enviados).toString()
        val conn = (URL(URL_REG).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 10_000; readTimeout = 15_000
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(cuerpo.toByteArray()) }
            if (conn.responseCode != 200) throw java.io.IOException("código ${conn.responseCode}")
            val r = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            val bloq = r.optBoolean("bloqueado", true)
            val sent = (0 until enviados.length()).map { enviados.optInt(it) }.toSet()
            synchronized(this) {
                // Acks added while the report was on its way stay for the next one.
                val l = acks(c)
                val quedan = JSONArray((0 until l.length()).map { l.optInt(it) }.filter { it !in sent })
                prefs(c).edit().putBoolean("bloqueado", bloq)
                    .putString("alias", r.optString("alias")).putString("acks", quedan.toString())
                    .putLong("ultimo", System.currentTimeMillis()).apply()
            }
            Dbg.nota("I", "registro", "cuenta ${if (bloq) "sin pago" else "al día"}; ${sent.size} acuses enviados")
            val m = r.optJSONArray("mensajes") ?: JSONArray()
            for (i in 0 until m.length()) MensajePersona.recibir(c, m.getJSONObject(i))
        } finally { conn.disconnect() }
    }
}
