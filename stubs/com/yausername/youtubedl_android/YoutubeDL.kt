/*
 * Stand-in for youtubedl-android's YoutubeDL (the yt-dlp engine, Android-native Python that cannot
 * run here; the video site is not reachable either). Only the members that the app calls.
 * A video id maps to a media file "<id>.<ext>" in the folder named by the system property
 * nattube.medios; without that folder the engine fails to start and every call fails, as the
 * engine does. getInfo answers the file's link on the local media server (stubs.Servidor), its
 * real duration (WAV), its name as title and the requested format; execute copies the file to
 * the output that "-o" names (with the extension that "--audio-format" or
 * "--merge-output-format" asks for, when a file of that kind is there), reporting progress.
 */
package com.yausername.youtubedl_android

import android.content.Context
import com.fasterxml.jackson.databind.ObjectMapper
import com.yausername.youtubedl_android.mapper.VideoInfo
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioSystem
import org.json.JSONArray
import org.json.JSONObject
import stubs.Servidor

object YoutubeDL {
    open class UpdateChannel(val apiUrl: String) {
        object STABLE : UpdateChannel("local")
    }
    enum class UpdateStatus { DONE, ALREADY_UP_TO_DATE }
    class CanceledException : Exception()

    private val procesos = ConcurrentHashMap<String, Thread>()

    @JvmStatic fun getInstance() = this

    fun medios(): File = System.getProperty("nattube.medios")?.let(::File)?.apply { mkdirs() }?.takeIf { it.isDirectory }
        ?: throw YoutubeDLException("failed to initialize: no engine on this machine")

    @Synchronized fun init(c: Context) { medios() }

    fun updateYoutubeDL(c: Context, canal: UpdateChannel): UpdateStatus { medios(); return UpdateStatus.ALREADY_UP_TO_DATE }

    fun version(c: Context): String? = "stand-in"

    private fun archivo(req: YoutubeDLRequest, ext: String? = null): File {
        val url = req.buildCommand().last()
        val vid = Regex("[?&]v=([^&]+)").find(url)?.groupValues?.get(1) ?: url
        val l = medios().listFiles()?.filter { it.nameWithoutExtension == vid } ?: emptyList()
        return (if (ext != null) l.firstOrNull { it.extension == ext } else l.firstOrNull())
            ?: throw YoutubeDLException("ERROR: [youtube] $vid: Video unavailable. This video is not available")
    }

    fun getInfo(req: YoutubeDLRequest): VideoInfo {
        val f = archivo(req)
        val u = Servidor.url("/m/" + f.name)
        val dur = runCatching { AudioSystem.getAudioFileFormat(f).let { it.frameLength / it.format.frameRate } }.getOrDefault(0f)
        val fmt = (req.getOption("-f") ?: "best").substringBefore('/')
        val o = JSONObject().put("id", f.nameWithoutExtension).put("title", f.nameWithoutExtension)
            .put("duration", dur.toInt()).put("ext", f.extension).put("format_id", fmt).put("url", u)
            .put("http_headers", JSONObject().put("User-Agent", "stand-in"))
        // A "video+audio" format answers its two streams, as yt-dlp does.
        if ('+' in fmt) o.put("requested_formats", JSONArray()
            .put(JSONObject().put("url", u).put("vcodec", "avc1").put("acodec", "none").put("ext", f.extension))
            .put(JSONObject().put("url", u).put("vcodec", "none").put("acodec", "mp4a").put("ext", f.extension)))
        return ObjectMapper().readValue(o.toString(), VideoInfo::class.java)
    }

    fun execute(req: YoutubeDLRequest, processId: String?, callback: ((Float, Long, String) -> Unit)?): YoutubeDLResponse {
        val ext = req.getOption("--audio-format") ?: req.getOption("--merge-output-format")
        val f = archivo(req, ext)
        val destino = File((req.getOption("-o") ?: "out.%(ext)s").replace("%(ext)s", f.extension))
        val t0 = System.currentTimeMillis()
        if (processId != null) procesos[processId] = Thread.currentThread()
        try {
            f.inputStream().use { i -> destino.outputStream().use { o ->
                val b = ByteArray(64 * 1024); var n = 0L
                while (true) {
                    if (Thread.interrupted()) throw CanceledException()
                    val r = i.read(b); if (r < 0) break
                    o.write(b, 0, r); n += r
                    callback?.invoke(n * 100f / f.length(), 0L, "[download] ${n * 100 / f.length()}% of ${f.length()}")
                }
            } }
        } finally { if (processId != null) procesos.remove(processId) }
        return YoutubeDLResponse(req.buildCommand(), 0, System.currentTimeMillis() - t0, "", "")
    }

    fun destroyProcessById(id: String): Boolean = procesos.remove(id)?.let { it.interrupt(); true } ?: false
}
