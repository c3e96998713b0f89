/*
 * Passes each window visibility change other than GONE to WebView as VISIBLE, so the view still
 * counts as shown while INVISIBLE. A change to GONE is not passed on at all.
 */
package lat.nrh.musicayoutube

import android.webkit.WebView

/** WebView que se informa siempre como visible, salvo cuando pasa a GONE */
class VisibleWebView(ctx: MainActivity) : WebView(ctx) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        if (visibility != GONE) super.onWindowVisibilityChanged(VISIBLE)
    }
}
