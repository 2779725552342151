package com.syradex.e_shago

import android.app.Application
import androidx.work.Configuration
import com.syradex.e_shago.data.sync.CloudApi

/**
 * Application : fixe l'adresse du cloud et initialise WorkManager elle-même
 */
class EShagoApp : Application(), Configuration.Provider {

    /**
     * A plain default configuration is returned here, and WorkManager uses it when it initializes
     * on demand.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // CloudApi.baseUrl is lateinit, so any CloudApi request made before this line throws.
        CloudApi.baseUrl = getString(R.string.cloud_url)
    }
}
