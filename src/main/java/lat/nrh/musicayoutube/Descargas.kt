/*
 * Keeps one process-wide list of download jobs and persists it as a JSON array under the key
 * "jobs" in private SharedPreferences. cargar restores the list when the app starts. agregar
 * validates a request, queues it, saves and starts DescargaService. eliminar, limpiar and
 * sincronizar remove jobs or reconcile them with files on storage, and each saves through guardar
 * afterwards. The list is a CopyOnWriteArrayList, so other threads can add or remove entries while
 * it is being iterated. guardar and sincronizar are synchronized on the object.
 */
package lat.nrh.musicayoutube

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

// ═════════════════════════════════════════════════════════════════════════
// COLA DE DESCARGAS — bajan con la app cerrada
// ═════════════════════════════════════════════════════════════════════════
//
// Persiste en SharedPreferences (JSON) y corre en DescargaService (un
// foreground service).

object Descargas {
  const val CARPETA = "NATTUBE"
  private const val PREFS = "descargas"
  /**
   * Kept in insertion order, oldest first; lista reverses it to show the newest first.
   */
  val jobs = CopyOnWriteArrayList<Job>()

  fun cargar(ctx: Context) {
    try {
      val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("jobs", "[]"))
      for (i in 0 until arr.length()) {
        // Job.de throws when id or vid is missing, and the catch then ends the load; jobs added
        // before that point stay in the list.
        val j = Job.de(arr.getJSONObject(i))
        // Los "activo" se quedaron a medias → quedan como error (se puede reintentar)
        if (j.activo) { j.estado = "error"; j.error = "Se interrumpió al cerrar la app" }
        jobs.add(j)
      }
    } catch (_: Exception) {}
  }
  @Synchronized
  fun guardar(ctx: Context) {
    val arr = JSONArray()
    // Saves the 2000 newest finished jobs and then the 40 newest unfinished ones, so 2005 finished
    // jobs lose the oldest 5. On reload, every unfinished job ends up after all finished ones.
    for (j in jobs.filter { it.estado == "listo" }.takeLast(2000)) arr.put(j.json())
    for (j in jobs.filter { it.estado != "listo" }.takeLast(40)) arr.put(j.json())
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString("jobs", arr.toString()).apply()
  }

  fun agregar(ctx: Context, vid: String, t: String, c: String, tipo: String, dur: Long): JSONObject {
    // The id must be exactly 11 characters, each a letter, digit, underscore or hyphen.
    if (!Regex("^[\\w-]{11}$").matches(vid)) return JSONObject().put("error", "id no válido")
    // Si ya hay una descarga activa del mismo video+tipo → devolver esa
    jobs.firstOrNull { it.vid == vid && it.tipo == tipo && it.activo }
      ?.let { return it.json(true) }
    val id = java.lang.Long.toHexString(System.nanoTime())
    val j = Job(
      id, vid,
      t.take(160).ifBlank { vid },
      c.take(80),
      tipo,
      dur = dur
    )
    jobs.add(j)
    guardar(ctx)
    // Arrancar el servicio foreground
    val intent = Intent(ctx, DescargaService::class.java)
    try {
      // From API 26 a background app must use startForegroundService to start the service.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(intent) else ctx.startService(intent)
    } catch (t: Throwable) {
      j.estado = "error"; j.error = "Android no dejó iniciar la descarga en segundo plano: ábrela con la app al frente"
      Dbg.nota("W", "descargas", "no pude iniciar el servicio: ${t.javaClass.simpleName}")
    }
    return j.json()
  }

  fun lista() = JSONArray().also { arr ->
    for (j in jobs.reversed().take(2000)) arr.put(j.json())
  }.toString()

  /**
   * Returns null when the job is unknown or was removed. Returns the file's URI only after a
   * SecurityException, and then the job stays in the list so the caller can ask for permission and
   * call again.
   */
  fun eliminar(ctx: Context, id: String, borrarArchivo: Boolean): Uri? {
    val j = jobs.firstOrNull { it.id == id } ?: return null
    if (j.activo) DescargaService.cancelar(j)
    if (borrarArchivo && j.uri.isNotBlank()) {
      try {
        val u = Uri.parse(j.uri)
        if (u.scheme == "file") { File(u.path!!).delete() }
        else ctx.contentResolver.delete(u, null, null)
      } catch (e: SecurityException) {
        return Uri.parse(j.uri)   // sin permiso: se devuelve la URI para pedirlo
      } catch (_: Throwable) {}
    }
    jobs.remove(j)
    guardar(ctx)
    return null
  }

  fun limpiar(ctx: Context) {
    // Drops only inactive jobs that are not finished (errors and unknown states); finished and
    // active jobs stay.
    jobs.removeAll(jobs.filter { !it.activo && it.estado != "listo" }.toSet())
    guardar(ctx)
  }

  /**
   * Any exception counts as missing, so sincronizar removes jobs whose URI cannot be parsed or
   * queried.
   */
  private fun existe(ctx: Context, uri: String): Boolean {
    return try {
      val u = Uri.parse(uri)
      if (u.scheme == "file") File(u.path!!).exists()
      else ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns._ID),
        null, null, null)?.use { it.count > 0 } ?: false
    } catch (_: Throwable) { false }
  }

  // Quita los jobs listos cuyo archivo ya no existe y agrega los archivos huérfanos.
  @Synchronized
  fun sincronizar(ctx: Context) {
    try {
      val borrados = jobs.filter {
        it.estado == "listo" && it.uri.isNotBlank() && !existe(ctx, it.uri)
      }
      jobs.removeAll(borrados.toSet())
      // Agregar huérfanos: archivos descargados cuyo job ya no está en la
      // lista.
      val conocidos = jobs.map { it.uri }.toMutableSet()
      // Before API 29 the folders under Music and Movies are listed directly. From 29 on,
      // MediaStore is queried by RELATIVE_PATH.
      if (Build.VERSION.SDK_INT < 29) {
        for (esVideo in listOf(false, true)) {
          val raiz = File(Environment.getExternalStoragePublicDirectory(
            if (esVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_MUSIC), CARPETA)
          for (f in (raiz.listFiles() ?: emptyArray())) {
            if (!f.isFile) continue
            val uri = Uri.fromFile(f).toString()
            if (uri in conocidos) continue
            agregaHuerfano(f.name, f.length(), 0, "", uri, f.lastModified() / 1000, esVideo)
          }
        }
      } else {
        for (esVideo in listOf(false, true)) {
          val uri = if (esVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
          val proj = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, "duration",
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED)
          ctx.contentResolver.query(uri, proj,
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
                arrayOf("%$CARPETA%"), null)?.use { c ->
            while (c.moveToNext()) {
              val u = ContentUris.withAppendedId(uri, c.getLong(0)).toString()
              if (u in conocidos) continue
              agregaHuerfano(c.getString(1) ?: "archivo", c.getLong(2),
                (c.getLong(3) / 1000), c.getString(4) ?: "", u, c.getLong(5), esVideo)
            }
          }
        }
      }
    } catch (_: Throwable) { return }
    try { guardar(ctx) } catch (_: Throwable) {}
  }
  private fun agregaHuerfano(nombre: String, tam: Long, dur: Long, mime: String,
      uri: String, fecha: Long, esVideo: Boolean) {
    val ext = nombre.substringAfterLast('.', "").lowercase()
    val base = nombre.substringBeforeLast('.')
    // "Canal - Tema.mp3" gives channel "Canal" and title "Tema"; "Tema.mp3" gives an empty channel
    // and title "Tema".
    val partes = base.split(" - ", limit = 2)
    val c = if (partes.size == 2) partes[0] else ""
    val t = if (partes.size == 2) partes[1] else base
    // Every video orphan is labelled mp4-720, whatever its real quality.
    val tipo = if (esVideo) "mp4-720" else if (ext == "m4a") "m4a" else "mp3"
    val mime2 = mime.ifBlank { when (ext) {
      "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"
      "mp4" -> "video/mp4"; else -> if (esVideo) "video/mp4" else "audio/mpeg" } }
    // Adding jobs.size keeps ids distinct when nanoTime repeats between calls; the video id stays
    // empty.
    jobs.add(Job(java.lang.Long.toHexString(System.nanoTime() + jobs.size),
      "", t, c, tipo, estado = "listo", pct = 100.0, creado = fecha, uri = uri, mime = mime2, tam = tam, dur = dur))
  }
}
