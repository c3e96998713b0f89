/*
 * Wraps a video id as a no-argument callback that passes it to Resolver.probarVelocidad when
 * invoked.
 */
package lat.nrh.musicayoutube

// ProbarVelocidad: delega la prueba de velocidad en el resolver
class ProbarVelocidadAction(private val vid: String) : () -> Unit {
    override fun invoke() {
        Resolver.probarVelocidad(vid)
    }
}
