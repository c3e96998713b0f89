/*
 * Turns a YouTube video id into playable stream links by running yt-dlp through youtubedl-android,
 * keeping results in an in-memory map that is mirrored to SharedPreferences. resolver and
 * resolverAV share one path: load the disk cache once, and reuse a cached entry only if it has not
 * expired and a live two-byte request to it still succeeds. Otherwise they wait for the engine,
 * try up to five player clients in turn, and store and persist the first link that answers 2xx.
 * responde records each probe's HTTP status in ultimoCodigo, which the callers read right after it
 * returns for their log lines. token and porToken hand out short random keys that map to a
 * resolved entry.
 */
package lat.nrh.musicayoutube

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Extrae URLs de streaming de YouTube con yt-dlp (youtubedl-android).
 * - Cachea y respeta la expiración real del enlace (?expire=).
 * - Verifica con una petición real antes de guardar.
 * - Estrategia cliente-por-intento: un player_client distinto en cada intento.
 * - Trazas detalladas por intento/cliente/tiempo/host.
 */
object Resolver {

    /**
     * One resolved link with the headers needed to fetch it and its duration in milliseconds; ts
     * is the creation time, used both as the fallback expiry base in vigente and to rank entries
     * when saving to disk.
     */
    class R(val url: String, val headers: Map<String, String>, val durMs: Long,
            val ts: Long = System.currentTimeMillis())
    /** Video + audio en pistas separadas. a puede ser null si el enlace incluye audio. */
    class AV(val v: R, val a: R?)

    // 0=audio · 1=video completo 720p · 2=video solo-video 720p.
    // Se prefieren enlaces https.
    private fun formato(modo: Int): String = when (modo) {
        /**
         * Alternatives separated by "/" are tried left to right by yt-dlp, so https AVC video is
         * preferred, then VP9, then any https video up to 720p, and format id 18 is the last
         * resort.
         */
        2 -> "bestvideo[height<=720][vcodec^=avc1][protocol=https]/bestvideo[height<=720][vcodec^=vp09][protocol=https]/bestvideo[height<=720][protocol=https]/18"
        /**
         * Requires both an audio and a video codec so the single link plays with sound; format 18
         * is tried before the unrestricted https fallback.
         */
        1 -> "best[height<=720][protocol=https][acodec!=none][vcodec!=none]/18/best[protocol=https][acodec!=none]"
        else -> "bestaudio[ext=m4a][protocol=https]/bestaudio[protocol=https]/bestaudio/18/best[protocol=https]"
    }

    /**
     * Status of the most recent probe in responde, or -1 when the probe threw; read by log lines
     * right after each probe.
     */
    private var ultimoCodigo = 0
    /**
     * Fallback lifetime of four hours (14,400,000 ms), used only when the link carries no expire
     * parameter.
     */
    private const val VIDA_MS = 4 * 60 * 60 * 1000L
    /**
     * Safety margin of fifteen minutes (900,000 ms) subtracted from the link's own expiry.
     */
    private const val MARGEN_MS = 15 * 60 * 1000L

    /**
     * Keyed by video id plus "m" plus mode, e.g. "abcm0" for audio, or "abcmAVv" and "abcmAVa" for
     * the separated pair.
     */
    private val cache = ConcurrentHashMap<String, R>()
    private val tokens = LinkedHashMap<String, R>()
    /**
     * Guards cargarDisco so the SharedPreferences cache is read at most once per process.
     */
    private var cargado = false

    private fun vigente(e: R): Boolean {
        // expire is in Unix seconds, so it is scaled to milliseconds: expire=1000 gives 1,000,000
        // ms, and with the margin the entry is valid until 100,000 ms.
        val exp = Regex("[?&]expire=([0-9]+)").find(e.url)?.groupValues?.get(1)?.toLong()?.times(1000)
        // Without an expire parameter the entry lives VIDA_MS from its creation time.
        val hasta = exp?.minus(MARGEN_MS) ?: (e.ts + VIDA_MS)
        return System.currentTimeMillis() < hasta
    }

    private fun cargarDisco() {
        if (cargado) return
        // Set before reading, so a failed or partial load is not retried later.
        cargado = true
        try {
            val raw = App.instancia.getSharedPreferences("resolver_cache", android.content.Context.MODE_PRIVATE)
                .getString("c", "{}") ?: "{}"
            val j = JSONObject(raw)
            for (k in j.keys()) {
                val o = j.getJSONObject(k)
                val hj = o.getJSONObject("h")
                val h = HashMap<String, String>()
                for (hk in hj.keys()) h[hk] = hj.getString(hk)
                val e = R(o.getString("u"), h, o.getLong("d"), o.getLong("t"))
                // Expired entries are dropped on load; any parse error stops the loop, keeping the
                // entries already read.
                if (vigente(e)) cache[k] = e
            }
        } catch (_: Throwable) {}
    }

    private fun guardarDisco() {
        try {
            val j = JSONObject()
            // Only the 80 newest entries by ts are written, each as an object with keys u, d, t
            // and h that cargarDisco reads back.
            cache.entries.sortedByDescending { it.value.ts }.take(80).forEach { (k, e) ->
                val o = JSONObject().put("u", e.url).put("d", e.durMs).put("t", e.ts)
                o.put("h", JSONObject(e.headers))
                j.put(k, o)
            }
            App.instancia.getSharedPreferences("resolver_cache", android.content.Context.MODE_PRIVATE)
                .edit().putString("c", j.toString()).apply()
        } catch (_: Throwable) {}
    }

    /** Prueba real del enlace (GET con Range) para verificar que responde 2xx. El código queda en [ultimoCodigo]. */
    private fun responde(u: String, h: Map<String, String>): Boolean = try {
        val c = URL(u).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        // Usa los mismos headers del enlace, salvo Range, que se fija a 2 bytes.
        h.forEach { (k, v) -> if (!k.equals("Range", true)) c.setRequestProperty(k, v) }
        // A two-byte range keeps the probe cheap; a 206 partial response falls in 200..299 and
        // counts as success.
        c.setRequestProperty("Range", "bytes=0-1")
        val code = c.responseCode; ultimoCodigo = code; c.disconnect()
        code in 200..299
    } catch (e: Throwable) { ultimoCodigo = -1; Dbg.nota("W", "resolver", "prueba del enlace falló: $e"); false }

    fun resolver(vid: String, modo: Int): R? {
        // Mode is part of the key, so audio and video links for the same video are cached
        // separately.
        val key = vid + "m" + modo
        val t0 = System.currentTimeMillis()
        cargarDisco()
        val hit = cache[key]
        if (hit != null) {
            // A cached link must be both unexpired and still answering; otherwise it is removed
            // and resolved anew.
            if (vigente(hit) && responde(hit.url, hit.headers)) {
                Dbg.i(App.TAG, "resolver: enlace guardado (instantáneo)"); return hit
            }
            cache.remove(key)
        }
        // Gives up with null when the engine is not ready within the wait.
        if (!App.esperarMotor(60)) return null
        // The wait result and any interruption are ignored, so resolution continues either way.
        try { App.actualizado.await(25, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        Dbg.nota("I", "resolver", "pido $vid (modo ${modo.let{when(it){0->"audio"; 1->"video completo"; else->"video HD sin sonido"}}})")
        // Attempt order: 0 android, 1 tv_embedded, 2 android_vr, 3 with no client option (logged
        // as "normal"), 4 web_safari.
        for (i in 0 until 5) {
            val ti = System.currentTimeMillis()
            var client = "normal"
            try {
                val req = YoutubeDLRequest("https://www.youtube.com/watch?v=$vid")
                req.addOption("--no-playlist")
                req.addOption("--no-warnings")
                // Un player_client por intento; el intento 3 deja que yt-dlp elija
                if (i == 0) {
                    client = "android"
                    req.addOption("--extractor-args", "youtube:player_client=android")
                } else if (i == 1) {
                    client = "tv_embedded"
                    req.addOption("--extractor-args", "youtube:player_client=tv_embedded")
                } else if (i == 2) {
                    client = "android_vr"
                    req.addOption("--extractor-args", "youtube:player_client=android_vr")
                } else if (i == 4) {
                    client = "web_safari"
                    req.addOption("--extractor-args", "youtube:player_client=web_safari")
                }
                req.addOption("-f", formato(modo))
                val info = YoutubeDL.getInstance().getInfo(req)
                val u = info.url
                val h = info.httpHeaders ?: emptyMap()
                // A blank or non-answering link moves straight to the next attempt without the 400
                // ms pause used after exceptions.
                if (u.isNullOrBlank() || !responde(u, h)) {
                    Dbg.nota("W", "resolver", "intento ${i} (${client}): el enlace no responde (código ${ultimoCodigo}) tras ${System.currentTimeMillis() - ti} ms"); continue
                }
                // yt-dlp reports duration in seconds; 215 becomes 215,000 ms.
                val dur = info.duration.toLong() * 1000
                val e = R(u, h, dur)
                cache[key] = e
                // Every successful resolution rewrites the whole persisted cache.
                guardarDisco()
                val total = System.currentTimeMillis() - t0; val dt = System.currentTimeMillis() - ti
                Dbg.nota("I", "resolver", "OK $vid en ${total} ms · intento ${i} con cliente ${client} · yt-dlp ${dt} ms · formato ${info.formatId ?: "?"} ${info.ext ?: ""} · host ${try { URI(u).host } catch (_: Throwable) { "?" }}")
                return e
            } catch (t: Throwable) {
                val dt = System.currentTimeMillis() - ti
                Dbg.nota("W", "resolver", "intento ${i} (${client}) falló tras ${dt} ms: ${(t.message ?: t.toString()).take(400)}")
                try { Thread.sleep(400) } catch (_: InterruptedException) {}
            }
        }
        Dbg.nota("E", "resolver", "NO se pudo obtener enlace de $vid tras todos los intentos (${System.currentTimeMillis() - t0} ms)")
        return null
    }

    /** Resuelve video (≤720p avc1) y audio (m4a) SEPARADOS; si no hay pistas separadas, un único enlace con ambos. */
    fun resolverAV(vid: String): AV? {
        // Separate keys for the video and audio halves; the audio key may stay empty when a single
        // combined link is used.
        val kv = vid + "mAVv"; val ka = vid + "mAVa"
        val t0 = System.currentTimeMillis()
        cargarDisco()
        val hitV = cache[kv]; val hitA = cache[ka]
        // The cached pair is reused only if video is valid and audio is either absent or also
        // valid.
        if (hitV != null && vigente(hitV) && responde(hitV.url, hitV.headers)
            && (hitA == null || (vigente(hitA) && responde(hitA.url, hitA.headers)))) {
            Dbg.nota("I", "resolver", "video+audio de $vid ya guardado (instantáneo)")
            return AV(hitV, hitA)
        }
        // Both halves are dropped together so a stale half is never paired with a fresh one.
        cache.remove(kv); cache.remove(ka)
        if (!App.esperarMotor(60)) return null
        try { App.actualizado.await(25, TimeUnit.SECONDS) } catch (_: InterruptedException) {}
        Dbg.nota("I", "resolver", "pido video+audio de $vid")
        for (i in 0 until 5) {
            val ti = System.currentTimeMillis()
            var client = "normal"
            try {
                val req = YoutubeDLRequest("https://www.youtube.com/watch?v=$vid")
                req.addOption("--no-playlist")
                req.addOption("--no-warnings")
                // Un player_client por intento; el intento 3 deja que yt-dlp elija
                if (i == 0) {
                    client = "android"
                    req.addOption("--extractor-args", "youtube:player_client=android")
                } else if (i == 1) {
                    client = "tv_embedded"
                    req.addOption("--extractor-args", "youtube:player_client=tv_embedded")
                } else if (i == 2) {
                    client = "android_vr"
                    req.addOption("--extractor-args", "youtube:player_client=android_vr")
                } else if (i == 4) {
                    client = "web_safari"
                    req.addOption("--extractor-args", "youtube:player_client=web_safari")
                }
                // The "+" alternative asks for separate video and audio streams; the later
                // alternatives yield one link carrying both.
                val fmt = "bestvideo[height<=720][vcodec^=avc1][protocol=https]+bestaudio[ext=m4a][protocol=https]" +
                          "/best[height<=720][protocol=https][acodec!=none][vcodec!=none]" +
                          "/18/best[protocol=https][acodec!=none]"
                req.addOption("-f", fmt)
                val info = YoutubeDL.getInstance().getInfo(req)
                val dur = info.duration.toLong() * 1000
                var v: R? = null; var a: R? = null
                val rf = info.requestedFormats
                if (rf != null && rf.size >= 2) {
                    // The video half is the first requested format with a real video codec; the
                    // audio half must have audio and no video.
                    val vf = rf.firstOrNull { !it.vcodec.isNullOrBlank() && it.vcodec != "none" }
                    val af = rf.firstOrNull { !it.acodec.isNullOrBlank() && it.acodec != "none" && (it.vcodec.isNullOrBlank() || it.vcodec == "none") }
                    if (vf != null && af != null && vf.url != null && af.url != null) {
                        // Per-format headers win, then the top-level headers, then an empty map.
                        v = R(vf.url!!, vf.httpHeaders ?: info.httpHeaders ?: emptyMap(), dur)
                        a = R(af.url!!, af.httpHeaders ?: info.httpHeaders ?: emptyMap(), dur)
                    }
                }
                // When no separate pair was found, the single top-level link is used as video and
                // audio stays null.
                if (v == null) {
                    val u = info.url
                    if (!u.isNullOrBlank()) v = R(u, info.httpHeaders ?: emptyMap(), dur)
                }
                if (v == null || !responde(v.url, v.headers)) { Dbg.nota("W", "resolver", "video+audio intento ${i} ($client): un enlace no responde (código ${ultimoCodigo})"); continue }
                if (a != null && !responde(a.url, a.headers)) { Dbg.nota("W", "resolver", "video+audio intento ${i} ($client): un enlace no responde (código ${ultimoCodigo})"); continue }
                // The audio key is written only for separated streams, which is what lets the
                // cache check accept a null audio half.
                cache[kv] = v; if (a != null) cache[ka] = a
                guardarDisco()
                val total = System.currentTimeMillis() - t0; val dt = System.currentTimeMillis() - ti
                Dbg.nota("I", "resolver", "OK video+audio $vid en ${total} ms · intento ${i} ($client) · yt-dlp ${dt} ms · ${if (a != null) "720p + audio separados" else "formato único ${info.formatId ?: "?"}"}")
                return AV(v, a)
            } catch (t: Throwable) {
                Dbg.nota("W", "resolver", "video+audio intento ${i} ($client) falló tras ${System.currentTimeMillis() - ti} ms: ${(t.message ?: t.toString()).take(400)}")
                try { Thread.sleep(400) } catch (_: InterruptedException) {}
            }
        }
        Dbg.nota("E", "resolver", "NO se pudo obtener video+audio de $vid ("+(System.currentTimeMillis()-t0)+" ms)")
        return null
    }

    /**
     * Prueba autónoma: mide cuánto tarda cada cliente en devolver un enlace de audio
     * para el mismo video y si Google lo acepta. No toca caché ni afecta la reproducción.
     */
    fun probarVelocidad(vid: String) {
        if (!App.esperarMotor(60)) { Dbg.nota("E", "prueba", "motor no listo"); return }
        // "default" adds no extractor argument, so yt-dlp picks the client itself; each client is
        // timed separately.
        for (client in listOf("android_vr", "android", "ios", "mweb", "default")) {
            val t0 = System.currentTimeMillis()
            try {
                val req = YoutubeDLRequest("https://www.youtube.com/watch?v=$vid")
                req.addOption("--no-playlist")
                req.addOption("--no-warnings")
                if (client != "default") req.addOption("--extractor-args", "youtube:player_client=$client")
                req.addOption("-f", "best[protocol=https][acodec!=none]/bestaudio")
                val info = YoutubeDL.getInstance().getInfo(req)
                val u = info.url
                var acepta = false
                if (!u.isNullOrBlank()) {
                    val h = info.httpHeaders ?: emptyMap()
                    // responde() deja el código en [ultimoCodigo] para que lo veamos en el reporte
                    acepta = responde(u, h)
                }
                val tot = System.currentTimeMillis() - t0
                // Only logs results; nothing is stored in the cache, though ultimoCodigo is
                // overwritten by the probe.
                Dbg.nota("I", "prueba", "cliente $client: ${tot} ms · formato ${info.formatId ?: "?"} ${info.height}p · enlace ${if (acepta) "OK" else "RECHAZADO ${ultimoCodigo}"}")
            } catch (t: Throwable) {
                // A failing client is logged and the loop moves on to the next one.
                Dbg.nota("W", "prueba", "cliente $client: falló tras ${System.currentTimeMillis() - t0} ms: ${(t.message ?: "").take(160)}")
            }
        }
        Dbg.nota("I", "prueba", "fin de la prueba de velocidad")
    }

    @Synchronized fun token(r: R): String {
        // 16 hex characters taken from a random UUID with its dashes removed.
        val t = UUID.randomUUID().toString().replace("-", "").take(16)
        tokens[t] = r
        // Once the map passes 40 entries, the ten oldest keys are removed, leaving 31.
        if (tokens.size > 40) tokens.keys.take(10).forEach { tokens.remove(it) }
        return t
    }
    /**
     * Returns the entry stored by token, or null for an unknown or evicted token; no expiry check
     * is applied here.
     */
    @Synchronized fun porToken(t: String): R? = tokens[t]
}
