/*
 * Stand-in for the account server. Its accounts are a JSON file (system property
 * nattube.cuentas): {"<install id>": {"bloqueado": bool, "alias": "...", "mensajes": [...]}}.
 * Each report is answered with the install's state (an unknown install is unpaid) and its queued
 * messages; the messages whose acks come back are dropped from the file.
 */
package stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object Cuentas {
    @Synchronized fun informe(cuerpo: String): String {
        val pedido = JSONObject(cuerpo)
        val f = File(System.getProperty("nattube.cuentas") ?: "cuentas.json")
        val todas = if (f.isFile) JSONObject(f.readText()) else JSONObject()
        val c = todas.optJSONObject(pedido.optString("inst")) ?: JSONObject()
        val acks = pedido.optJSONArray("acks") ?: JSONArray()
        val vistos = (0 until acks.length()).map { acks.optInt(it) }.toSet()
        val quedan = JSONArray()
        val m = c.optJSONArray("mensajes") ?: JSONArray()
        for (i in 0 until m.length()) if (m.getJSONObject(i).optInt("id") !in vistos) quedan.put(m.getJSONObject(i))
        if (c.has("mensajes")) { c.put("mensajes", quedan); f.writeText(todas.toString()) }
        return JSONObject().put("bloqueado", c.optBoolean("bloqueado", true))
            .put("alias", c.optString("alias")).put("mensajes", quedan).toString()
    }
}
