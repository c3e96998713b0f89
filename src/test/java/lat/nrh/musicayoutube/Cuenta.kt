package lat.nrh.musicayoutube

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Test-only: sets this install's account on the stand-in account server (paid when !bloqueado). */
fun cuenta(bloqueado: Boolean, vararg mensajes: JSONObject): File {
    val app = App.instancia
    val p = app.getSharedPreferences("registro", Context.MODE_PRIVATE)
    espera { Registro.avisar(app, true); p.contains("inst") }
    val f = File(System.getProperty("nattube.cuentas")!!)
    synchronized(stubs.Cuentas) {
        val todas = if (f.isFile) JSONObject(f.readText()) else JSONObject()
        todas.put(p.getString("inst", ""), JSONObject().put("bloqueado", bloqueado).put("alias", "Ana")
            .put("mensajes", JSONArray(mensajes.toList())))
        f.writeText(todas.toString())
    }
    return f
}
