/*
 * Wraps a video id as a no-argument callback that calls Resolver.resolverAV with it.
 */
package lat.nrh.musicayoutube

// PrecargarVideo: resuelve URLs AV
class PrecargarVideoAction(private val vid: String) : () -> Unit {
    override fun invoke() {
        Resolver.resolverAV(vid)
    }
}
