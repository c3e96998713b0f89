/*
 * Stand-in for the servers that the app reaches, all on one local HTTP server (127.0.0.1, a free
 * port): the video site's media links (/m/<file> from the folder nattube.medios, with Range), the
 * update server (/version.json, the file that nattube.version names) and the account server
 * (/api/registro, see Cuentas). instala() also points the app's fixed hosts (app.example,
 * updates.example) at it; any other https host is refused, so no run leaves this machine.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Servidor {
    private const val HOSTS = "app.example updates.example"

    @Synchronized fun instala() {
        if (System.getProperty("nattube.puerto") != null) return
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/m/") { ex -> medio(ex) }
        s.createContext("/version.json") { ex ->
            val f = System.getProperty("nattube.version")?.let(::File)
            if (f != null && f.isFile) responde(ex, 200, f.readBytes(), "application/json") else responde(ex, 404, ByteArray(0))
        }
        s.createContext("/api/registro") { ex -> responde(ex, 200, Cuentas.informe(ex.requestBody.readBytes().decodeToString()).toByteArray(), "application/json") }
        s.executor = java.util.concurrent.Executors.newCachedThreadPool()
        s.start()
        System.setProperty("nattube.puerto", s.address.port.toString())
        URL.setURLStreamHandlerFactory { p ->
            if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    if (u.host !in HOSTS.split(' ')) throw IOException("${u.host}: fuera de esta máquina")
                    return URL(url(u.file)).openConnection()
                }
            }
        }
    }

    fun url(ruta: String): String { instala(); return "http://127.0.0.1:${System.getProperty("nattube.puerto")}$ruta" }

    private fun responde(ex: HttpExchange, codigo: Int, b: ByteArray, tipo: String = "text/plain") {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, if (b.isEmpty()) -1 else b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    private fun medio(ex: HttpExchange) {
        val f = File(System.getProperty("nattube.medios") ?: "", ex.requestURI.path.removePrefix("/m/"))
        if (!f.isFile) return responde(ex, 404, ByteArray(0))
        val b = f.readBytes()
        val r = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range") ?: "")
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        if (r == null) return responde(ex, 200, b, "audio/wav")
        val desde = r.groupValues[1].toInt()
        val hasta = (r.groupValues[2].toIntOrNull() ?: (b.size - 1)).coerceAtMost(b.size - 1)
        ex.responseHeaders.add("Content-Range", "bytes $desde-$hasta/${b.size}")
        responde(ex, 206, b.copyOfRange(desde, hasta + 1), "audio/wav")
    }
}
