/*
 * A callback that runs Descargas.sincronizar with the activity's application context each time it
 * is invoked.
 */
package lat.nrh.musicayoutube

// Sincronizar las descargas
class SincronizarAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Descargas.sincronizar(activity.applicationContext)
    }
}
