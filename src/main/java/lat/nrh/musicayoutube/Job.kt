/*
 * Holds one download's state, with its mutable fields volatile so values written on one thread are
 * seen by readers on others. json and de convert a job to and from the JSONObject that Descargas
 * stores.
 */
package lat.nrh.musicayoutube

import org.json.JSONObject

class Job(
  val id: String,
  val vid: String,
  var t: String,
  var c: String,
  val tipo: String,
  @Volatile var estado: String = "pendiente",
  @Volatile var pct: Double = 0.0,
  @Volatile var archivo: String = "",
  @Volatile var error: String = "",
  val creado: Long = System.currentTimeMillis() / 1000,
  @Volatile var uri: String = "",
  @Volatile var mime: String = "",
  @Volatile var tam: Long = 0,
  @Volatile var dur: Long = 0,
) {
  /**
   * Only these four states count as active; "listo", "error" and any other value are inactive.
   */
  val activo get() = estado in listOf("pendiente", "en cola", "descargando", "convirtiendo")

  /**
   * The repetido key is added only when it is true.
   */
  fun json(repetido: Boolean = false) = JSONObject().apply {
    put("id", id); put("vid", vid); put("t", t); put("c", c); put("tipo", tipo)
    put("estado", estado); put("pct", pct); put("archivo", archivo)
    put("error", error); put("creado", creado); put("uri", uri); put("mime", mime)
    put("tam", tam); put("dur", dur); if (repetido) put("repetido", true)
  }
  companion object {
    /**
     * Missing id or vid throws. A missing tipo becomes mp3, and a missing creado becomes 0 rather
     * than the current time.
     */
    fun de(o: JSONObject) = Job(
      o.getString("id"), o.getString("vid"), o.optString("t"), o.optString("c"),
      o.optString("tipo", "mp3"), o.optString("estado"), o.optDouble("pct", 0.0),
      o.optString("archivo"), o.optString("error"), o.optLong("creado"),
      o.optString("uri"), o.optString("mime"), o.optLong("tam"), o.optLong("dur"),
    )
  }
}
