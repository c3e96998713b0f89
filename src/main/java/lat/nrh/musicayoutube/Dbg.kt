/*
 * Keeps a diagnostic log: each message goes to logcat and is also appended, with a timestamp and
 * level, to a private text file that is cut down to its tail when it grows too large. init must
 * run first. It opens the file, chains an uncaught-exception handler that records crashes in both
 * the file and the "dbg" preferences, and then reads why the previous session ended. That cause,
 * joined with any recorded crash, waits in preferences until tomaCierrePrevio consumes it once.
 * cabecera builds an environment snapshot for reports, and guardarArchivo exports text to a public
 * Downloads folder.
 */
package lat.nrh.musicayoutube

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.util.Log
import android.webkit.WebView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro de diagnóstico de la app:
 *   - espejo a Log (logcat),
 *   - archivo en disco (registro.txt) que se puede leer y exportar,
 *   - cierre inesperado con su traza, para mostrar en el siguiente arranque,
 *   - instantánea del entorno (red, memoria, WebView, modo ahorro).
 */
object Dbg {
    /**
     * Day/month and time down to milliseconds; Locale.US keeps the digits and separators the same
     * on every device.
     */
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.US)
    /**
     * Stays null until init runs, and escribe quietly drops file entries while it is null.
     */
    private var archivo: File? = null
    /**
     * Counts entries written with level "E" since start or since the last limpiar; cabecera
     * reports it.
     */
    @Volatile var errores = 0
    /**
     * Holds only the first 160 characters of the latest "E" message.
     */
    @Volatile var ultimoError = ""
    // Marca de inicio de esta sesión.
    val inicio = System.currentTimeMillis()

    /**
     * Should run once at startup before other logging, because file entries written earlier are
     * lost.
     */
    fun init(ctx: Context) {
        // Returning early on a second call keeps the crash handler from being chained onto itself.
        if (archivo != null) return
        archivo = File(ctx.filesDir, "registro.txt")
        // Atrapa cualquier cierre inesperado, lo guarda y luego pasa al manejador anterior.
        val previo = Thread.getDefaultUncaughtExceptionHandler()
        // The handler runs on the dying thread, so it only writes to the file and to preferences
        // before handing off.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // The full stack trace goes into the file, which is readable from the next
                // session.
                escribe("E", "CRASH", "La app se cerró inesperadamente en el hilo '${t.name}': " + Log.getStackTraceString(e))
                // Hora y traza breve con commit() (síncrono), para el siguiente arranque.
                ctx.getSharedPreferences("dbg", Context.MODE_PRIVATE).edit()
                    .putString("crash", synchronized(this) { fmt.format(Date()) })
                    .putString("crash_det", (e.toString() + " @ " + e.stackTrace.take(4).joinToString(" < ")).take(600))
                    .commit()
            } catch (_: Throwable) {}
            // Passing the exception on means whatever handled uncaught exceptions before still
            // runs, which normally ends the process.
            previo?.uncaughtException(t, e)
        }
        // On the next start, the "crash" key written by the handler holds the time of the crash.
        val prefs = ctx.getSharedPreferences("dbg", Context.MODE_PRIVATE)
        val crash = prefs.getString("crash", "") ?: ""
        // Cabecera de la sesión en el registro.
        escribe("I", "app", "──────── NATTUBE ${BuildConfig.VERSION_NAME} (${BuildConfig.FLAVOR}) compilada ${BuildConfig.BUILD_TIME} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL} · ${Build.SUPPORTED_ABIS.joinToString(",")} ────────")
        // Warns once about the crash, then removes the key so the same crash is not reported on
        // later starts.
        if (crash.isNotEmpty()) {
            escribe("W", "app", "La sesión anterior terminó con un CIERRE INESPERADO ($crash)")
            prefs.edit().remove("crash").apply()
        }
        // Por qué terminó la sesión anterior, aunque no fuera un crash: ActivityManager guarda
        // el motivo real (memoria, ahorro de batería, señal, etc.).
        cierrePrevio(ctx)

    }

    /** Mira el motivo real con el que murió la sesión anterior y lo deja en "cierre_previo". */
    private fun cierrePrevio(ctx: Context) {
        // Every failure is swallowed, so reading exit history can never break startup.
        try {
            val prefs = ctx.getSharedPreferences("dbg", Context.MODE_PRIVATE)
            val crash = prefs.getString("crash_det", "") ?: ""
            var texto = ""
            // The exit history API needs Android 11 (API 30); older versions only get the crash
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Holds the timestamp of the last exit already reported, which stops the same exit
                // from being logged twice.
                val ultimo = prefs.getLong("exit_ts", 0L)
                // A pid of 0 asks for all processes of the package, with at most 6 records, and
                // the newest one after exit_ts is kept.
                val salida = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 6)
                    .filter { it.timestamp > ultimo && it.processName == ctx.packageName }
                    .maxByOrNull { it.timestamp }
                // Null when there has been no new exit since the stored timestamp.
                if (salida != null) {
                    // Saving the timestamp right away marks this exit as handled, even if a later
                    // step fails.
                    prefs.edit().putLong("exit_ts", salida.timestamp).apply()
                    // Maps known exit reasons to readable text; unknown codes show their raw
                    // number.
                    val quien = when (salida.reason) {
                        ApplicationExitInfo.REASON_EXIT_SELF -> "cierre normal de la app"
                        ApplicationExitInfo.REASON_USER_REQUESTED -> "la cerraste tú"
                        ApplicationExitInfo.REASON_USER_STOPPED -> "detenida por el usuario"
                        ApplicationExitInfo.REASON_LOW_MEMORY -> "Android la cerró por FALTA DE MEMORIA"
                        ApplicationExitInfo.REASON_ANR -> "la app no respondía (ANR)"
                        ApplicationExitInfo.REASON_CRASH -> "error de la app (crash)"
                        ApplicationExitInfo.REASON_CRASH_NATIVE -> "fallo nativo (crash)"
                        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "uso excesivo de recursos"
                        ApplicationExitInfo.REASON_SIGNALED -> "el sistema la mató (señal)"
                        ApplicationExitInfo.REASON_OTHER -> "otro motivo (posible ahorro de batería del teléfono)"
                        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "murió un proceso del que dependía"
                        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "falló al iniciar"
                        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "cambio de permisos"
                        ApplicationExitInfo.REASON_FREEZER -> "congelada por el ahorro de batería"
                        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "cambio del paquete"
                        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "app actualizada"
                        else -> "motivo " + salida.reason
                    }
                    // Importancia = en qué estado estaba el proceso al morir.
                    val estaba = when {
                        // A lower importance value means more important, so the checks go from
                        // most to least visible; for example, 125 (a foreground service) fails the
                        // first check and matches the second.
                        salida.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "estaba abierta en pantalla"
                        salida.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> "sonando en segundo plano"
                        salida.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible"
                        else -> "en segundo plano"
                    }
                    // pss is in kilobytes, so 153600 gives 150 MB.
                    val mem = (salida.pss / 1024)
                    val desc = salida.description ?: ""
                    texto = "$quien · $estaba · RAM ${mem} MB · ${desc.take(120)}"
                    // Exits the user or the package caused count as normal, and every other reason
                    // is logged as a warning.
                    val esAlarmante = !listOf(ApplicationExitInfo.REASON_EXIT_SELF, ApplicationExitInfo.REASON_USER_REQUESTED,
                        ApplicationExitInfo.REASON_USER_STOPPED, ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE,
                        ApplicationExitInfo.REASON_PACKAGE_UPDATED).contains(salida.reason)
                    escribe(if (esAlarmante) "W" else "I", "app", "Sesión anterior cerrada por: $texto (${synchronized(this) { fmt.format(Date(salida.timestamp)) }})")
                    // Un cierre normal no queda como cierre previo.
                    if (!esAlarmante) texto = ""
                    // Cierres por el sistema o por optimizadores: se marcan en matado_ts / matado_txt.
                    val sospechosas = "clean|onekey|security|miui|battery|power|freez|kill".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(desc)
                    // These reasons, or a keyword match, record when and why the system killed the
                    // app in matado_ts and matado_txt.
                    if (salida.reason == ApplicationExitInfo.REASON_LOW_MEMORY || salida.reason == ApplicationExitInfo.REASON_SIGNALED
                        || salida.reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
                        || salida.reason == ApplicationExitInfo.REASON_OTHER || salida.reason == ApplicationExitInfo.REASON_FREEZER
                        || sospechosas) {
                        // The stored text keeps at most 60 characters of the description, and only
                        // when the description is not blank.
                        prefs.edit().putLong("matado_ts", salida.timestamp).putString("matado_txt", "$quien" + (if (desc.isNotBlank()) " (${desc.take(60)})" else "")).apply()
                    }
                }
            }
            // Si hubo un crash, se agrega al texto.
            if (crash.isNotEmpty()) {
                // The crash summary is appended after the exit cause, or stands alone when no exit
                // text remains.
                texto = (if (texto.isNotEmpty()) "$texto · " else "") + "CRASH: $crash"
                // Removing crash_det lets each crash be reported only once.
                prefs.edit().remove("crash_det").apply()
            }
            // Capped at 900 characters; nothing is stored when there is neither an alarming exit
            // nor a crash.
            if (texto.isNotEmpty()) prefs.edit().putString("cierre_previo", texto.take(900)).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Returns the stored cause only once, removing it on read; it gives "" when there is none or
     * when reading fails.
     */
    fun tomaCierrePrevio(ctx: Context): String = try {
        val prefs = ctx.getSharedPreferences("dbg", Context.MODE_PRIVATE)
        val t = prefs.getString("cierre_previo", "") ?: ""
        if (t.isNotEmpty()) prefs.edit().remove("cierre_previo").apply()
        t
    } catch (_: Throwable) { "" }

    /**
     * Synchronized so appends, truncation and the error counters from different threads do not
     * interleave.
     */
    @Synchronized
    private fun escribe(n: String, tag: String, msg: String) {
        // Before init there is no file, so only the logcat side of the wrappers has any effect.
        val f = archivo ?: return
        try {
            // Only level "E" counts as an error.
            if (n == "E") { errores++; ultimoError = msg.take(160) }
            // Carriage returns are removed so that every entry ends with a single newline.
            f.appendText("${fmt.format(Date())} $n [$tag] ${msg.replace("\r", "")}\n")
            // Si pasa del tope, se queda solo con el final.
            if (f.length() > 400_000L) {
                val b = f.readBytes()
                f.writeBytes(b.copyOfRange(b.size - 250_000, b.size))
            }
        } catch (_: Throwable) {}
    }

    // Mismos nombres que android.util.Log; además escriben en el registro.
    fun i(tag: String, msg: String): Int { Log.i(tag, msg); escribe("I", tagArchivo(tag), msg); return 0 }
    /**
     * These wrappers mirror the android.util.Log signatures but always return 0.
     */
    fun w(tag: String, msg: String): Int { Log.w(tag, msg); escribe("W", tagArchivo(tag), msg); return 0 }
    fun w(tag: String, msg: String, e: Throwable): Int { Log.w(tag, msg, e); escribe("W", tagArchivo(tag), "$msg: $e"); return 0 }
    fun e(tag: String, msg: String): Int { Log.e(tag, msg); escribe("E", tagArchivo(tag), msg); return 0 }
    /**
     * The stack trace is cut to 1500 characters so that one error cannot fill the trimmed file.
     */
    fun e(tag: String, msg: String, e: Throwable): Int { Log.e(tag, msg, e); escribe("E", tagArchivo(tag), "$msg: ${Log.getStackTraceString(e).take(1500)}"); return 0 }

    /**
     * The main app tag is shortened to "app" in the file, while logcat keeps the original tag.
     */
    private fun tagArchivo(t: String) = if (t == App.TAG) "app" else t

    /** Anota un evento con nivel y categoría libres. */
    fun nota(n: String, cat: String, msg: String) { escribe(n, cat, msg) }

    /**
     * Gives "" before init or when the read fails.
     */
    fun leer(): String = try { archivo?.readText() ?: "" } catch (_: Throwable) { "" }
    /**
     * If the write throws, the counters keep their values; if archivo is null, they are still
     * reset.
     */
    fun limpiar() { try { archivo?.writeText(""); errores = 0; ultimoError = "" } catch (_: Throwable) {} }

    /** Instantánea del entorno para el principio del reporte: versión, teléfono, WebView, red,
     *  memoria, motor, permisos, batería y tiempo abierta. */
    fun cabecera(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val red = try {
            val nw = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(nw)
            // When there is no active network or no capabilities, the result is "sin red".
            if (caps == null) "sin red"
            else {
                val tipo = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "datos móviles"
                    else -> "otra"
                }
                // VALIDATED means the system confirmed that this network really reaches the
                // internet.
                val internet = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "con internet" else "SIN internet validado"
                val medida = if (cm.isActiveNetworkMetered) " · medida" else ""
                // The value is an estimate in kbps, and integer division turns 25000 into 25 Mb/s
                // and 800 into 0.
                val kbps = caps.linkDownstreamBandwidthKbps
                "$tipo ($internet)$medida · bajada≈${kbps / 1000} Mb/s"
            }
        } catch (_: Throwable) { "sin red" }
        val rt = Runtime.getRuntime()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // getMemoryInfo fills the new MemoryInfo object in place.
        val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // Free space on the data partition in MB, or -1 when it cannot be read.
        val libre = try { Environment.getDataDirectory().usableSpace / (1024 * 1024) } catch (_: Throwable) { -1L }
        val webview = try {
            val p = WebView.getCurrentWebViewPackage()
            if (p != null) "${p.packageName} ${p.versionName}" else "?"
        } catch (_: Throwable) { "?" }
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val ahorro = pm.isPowerSaveMode
        // True when the app is exempt from battery optimization.
        val sinRestriccionBateria = pm.isIgnoringBatteryOptimizations(ctx.packageName)
        return buildString {
            appendLine("NATTUBE ${BuildConfig.VERSION_NAME} (código ${BuildConfig.VERSION_CODE}) · edición ${BuildConfig.FLAVOR} · compilada ${BuildConfig.BUILD_TIME}")
            appendLine("Teléfono: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · ${Build.SUPPORTED_ABIS.joinToString(",")}")
            appendLine("WebView: $webview")
            appendLine("Red: $red")
            // The app's usage is heap in use (total minus free); for example, 48 MB total with 16
            // MB free shows 32 MB.
            appendLine("Memoria: libre ${mi.availMem / (1024 * 1024)} MB de ${mi.totalMem / (1024 * 1024)} MB${if (mi.lowMemory) " · MEMORIA BAJA" else ""} · app usa ${(rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)} MB · almacenamiento libre ${libre} MB")
            // Reads the engine state from App's ok, versionMotor and error.
            appendLine("Motor yt-dlp: ${if (App.ok) "listo ${App.versionMotor}" else "NO LISTO ${App.error}"}")
            // The notification permission only exists from API 33, and the audio permission to
            // check changes at the same level.
            appendLine("Permisos: notificaciones=${if (Build.VERSION.SDK_INT >= 33) permiso(ctx, android.Manifest.permission.POST_NOTIFICATIONS) else "n/a"} · audio=${permiso(ctx, if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_AUDIO else android.Manifest.permission.READ_EXTERNAL_STORAGE)}")
            appendLine("Ahorro de batería: ${if (ahorro) "ACTIVADO" else "no"} · app sin restricción de batería: ${if (sinRestriccionBateria) "sí" else "no"}")
            // Uptime is measured from inicio, which is set when Dbg is first loaded.
            append("Abierta desde hace ${(System.currentTimeMillis() - inicio) / 1000} s · errores anotados: $errores")
        }
    }

    /**
     * Returns "sí" only when the permission is granted, and "NO" otherwise.
     */
    private fun permiso(ctx: Context, p: String): String =
        if (ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED) "sí" else "NO"

    /**
     * Copia el registro a una carpeta pública (Descargas/NATTUBE): con MediaStore desde
     * Android 10, como archivo directo antes. Devuelve la ruta como quedó, o "" si falló.
     */
    fun guardarArchivo(ctx: Context, texto: String): String {
        // The file name carries the local time down to the second.
        val nombre = "NATTUBE_registro_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".txt"
        return try {
            // Before Android 10, the file is written straight into the public Downloads folder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NATTUBE")
                // mkdirs adds the subfolder when it is missing and does nothing when it already
                // exists.
                dir.mkdirs()
                File(dir, nombre).writeText(texto)
                "Descargas/NATTUBE/$nombre"
            } else {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, nombre)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    // From Android 10, MediaStore places the file through a relative path instead
                    // of a direct file.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/NATTUBE")
                }
                // When MediaStore refuses the insert, the method returns "" at once.
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return ""
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(texto.toByteArray()) }
                "Descargas/NATTUBE/$nombre"
            }
        } catch (t: Throwable) {
            // The failure goes to the log, which also writes it to the registry file.
            w("dbg", "no se pudo guardar el registro", t)
            ""
        }
    }
}
