/*
 * Shows the name and role passed in the intent extras by the loading screen, then schedules the
 * periodic auto sync.
 */
package com.syradex.e_shago

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syradex.e_shago.service.AutoSyncWorker

/**
 * Tableau de bord, ouvert par LoadingTransitionActivity
 */
class DashboardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        // A missing extra is null, and the string template prints it as the word null, e.g. "null
        // (null)".
        val userName = intent.getStringExtra(LoadingTransitionActivity.EXTRA_USER_NAME)
        val userRole = intent.getStringExtra(LoadingTransitionActivity.EXTRA_USER_ROLE)
        findViewById<TextView>(R.id.tvDashboardUser).text = "$userName ($userRole)"

        // Lancer la synchronisation automatique
        AutoSyncWorker.schedule(this)
    }
}
