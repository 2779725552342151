package com.syradex.e_shago

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Démarre l'application dans son hôte, Robolectric (hors des tests ordinaires) :
 * mvn -B test -Dtest=StartApp -Dapp.user=Awa -Dapp.role=gérant
 * Lance l'activité de démarrage du manifeste comme le ferait l'écran de connexion, puis le
 * tableau de bord qu'elle ouvre, et affiche ce que montre chaque écran.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun run() {
        CloudStub.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
                .putExtra(LoadingTransitionActivity.EXTRA_USER_NAME, System.getProperty("app.user", "Awa"))
                .putExtra(LoadingTransitionActivity.EXTRA_USER_ROLE, System.getProperty("app.role", "gérant"))
            var shown = ""
            val (loading, next) = launchLoading(launch) {
                val screen = listOf(R.id.tvUserName, R.id.tvLoadingMessage, R.id.tvVersion)
                    .joinToString(" | ") { id -> it.findViewById<TextView>(id).text }
                if (screen != shown) println("[Chargement] $screen").also { shown = screen }
            }
            println("[Chargement] terminé : ${loading.isFinishing}, ouvre ${next.component?.className}")
            @Suppress("UNCHECKED_CAST")
            val dashboardClass = Class.forName(next.component!!.className) as Class<android.app.Activity>
            val dashboard = Robolectric.buildActivity(dashboardClass, next).setup().get()
            println("[Tableau de bord] ${dashboard.findViewById<TextView>(R.id.tvDashboardUser).text}")
        } finally {
            CloudStub.stop()
        }
    }
}
