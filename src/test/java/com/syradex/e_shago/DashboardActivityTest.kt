/*
 * Checks under Robolectric that the dashboard shows the user from its intent and leaves exactly
 * one periodic sync queued.
 */
package com.syradex.e_shago

import android.content.Intent
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    @Test
    fun showsUserAndStartsAutoSync() {
        val app = RuntimeEnvironment.getApplication()
        // The test WorkManager with a synchronous executor must be installed before the activity
        // starts, because onCreate schedules work through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val intent = Intent(app, DashboardActivity::class.java)
            .putExtra(LoadingTransitionActivity.EXTRA_USER_NAME, "Awa")
            .putExtra(LoadingTransitionActivity.EXTRA_USER_ROLE, "gérant")
        // setup() runs create, start and resume, so onCreate has already set the text and
        // scheduled the sync by the time of the checks.
        val activity = Robolectric.buildActivity(DashboardActivity::class.java, intent).setup().get()

        // The extras Awa and gérant are joined as the name followed by the role in parentheses.
        assertEquals("Awa (gérant)", activity.findViewById<TextView>(R.id.tvDashboardUser).text.toString())
        // The unique periodic work name should hold one entry; single() fails if there are none or
        // several.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("auto_sync_work").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
