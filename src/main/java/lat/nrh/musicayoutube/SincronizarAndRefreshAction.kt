/*
 * A callback that syncs the downloads and then runs script in the activity's page to refresh the
 * list.
 */
package lat.nrh.musicayoutube

// Sincronizar + refrescar lista (tras el resultado de permisos)
class SincronizarAndRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        Descargas.sincronizar(activity.applicationContext)
        // Runs only after sincronizar returns, and the && guard calls pollDes(true) only when
        // pollDes is truthy.
        activity.js("pollDes && pollDes(true)")
    }
}
