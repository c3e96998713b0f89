package lat.nrh.musicayoutube

import android.net.Uri
import android.webkit.WebResourceRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher screen as the app starts it, and the bridge that its page sees as `NT`. */
fun panel(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
fun puente(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("NT") as MainActivity.Puente

/** A request of the page for `url` with a Range header, through the screen's WebViewClient. */
fun pide(a: MainActivity, url: String, rango: String) = a.web.webViewClient.shouldInterceptRequest(a.web, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = mapOf("Range" to rango)
})!!
