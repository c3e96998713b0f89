/*
 * Wraps a video id as a no-argument callback that calls Resolver.resolver with 0.
 */
package lat.nrh.musicayoutube

// Precargar: resuelve el vídeo con el resolver
class PrecargarAction(private val vid: String) : () -> Unit {
    override fun invoke() {
        Resolver.resolver(vid, 0)
    }
}
