/*
 * A callback that runs Descargas.sincronizar with the activity's application context, with the
 * same body as SincronizarAction.
 */
package lat.nrh.musicayoutube

// Sincronizar al crear
class SincronizarAtCreateAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Descargas.sincronizar(activity.applicationContext)
    }
}
