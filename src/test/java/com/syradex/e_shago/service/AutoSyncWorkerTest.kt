/*
 * Tests the auto sync settings and full sync runs driven through the WorkManager test driver,
 * against a local cloud stub when a test needs one. setUp installs a synchronous test WorkManager
 * before each test, and tearDown stops the stub and drops the database singleton. runSyncNow
 * queues the immediate work, marks its constraints met and polls until it finishes or is queued
 * again after an attempt, which is how a retry shows up. The sync tests then check the work state,
 * the output data, the stored last sync time, the cloud and local rows, and the notification
 * posted.
 */
package com.syradex.e_shago.service

import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.syradex.e_shago.CloudStub
import com.syradex.e_shago.data.database.AppDatabase
import com.syradex.e_shago.data.database.Commande
import com.syradex.e_shago.data.database.Entreprise
import com.syradex.e_shago.data.sync.CloudApi
import com.syradex.e_shago.io
import com.syradex.e_shago.resetDatabase
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoSyncWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each access returns the current instance; the database one changes
     * after resetDatabase.
     */
    private val workManager get() = WorkManager.getInstance(app)
    private val database get() = AppDatabase.getDatabase(app)

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun tearDown() {
        CloudStub.stop()
        resetDatabase()
    }

    private fun uniqueWork(name: String) = workManager.getWorkInfosForUniqueWork(name).get()

    /**
     * Builds a cloud order whose date is its id times 1000, e.g. order(9) has dateCommande 9000.
     */
    private fun order(id: Long) = JSONObject().put("id", id).put("dateCommande", id * 1000)

    /**
     * Inserts company ENT-1 and local orders with the given ids, using the same id times 1000 date
     * rule.
     */
    private fun addLocalCompany(vararg commandes: Long) = io {
        database.entrepriseDao().insertAll(listOf(Entreprise(codeEntreprise = "ENT-1")))
        database.commandeDao().insertAll(commandes.map { Commande(it, it * 1000) })
    }

    /**
     * Reads the notification posted under this id from Robolectric's shadow; the result is null
     * when there is none.
     */
    private fun notification(id: Int) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    /** La synchronisation immédiate, lancée par le pilote de WorkManager comme le ferait le système */
    private fun runSyncNow(): WorkInfo {
        AutoSyncWorker.syncNow(app)
        val id = uniqueWork("auto_sync_immediate_work").single().id
        // The test driver does not meet constraints on its own, and this call lets the work run
        // now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        repeat(200) {
            val info = workManager.getWorkInfoById(id).get()!!
            // Polling stops on a finished state, or on ENQUEUED with at least one attempt, which
            // is a requested retry. Otherwise it polls up to 200 times 50 ms, about 10 s.
            if (info.state.isFinished || info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0) return info
            Thread.sleep(50)
        }
        throw AssertionError("La synchronisation ne s'est pas terminée")
    }

    @Test
    fun scheduleUsesStoredSettings() {
        AutoSyncWorker.schedule(app)
        uniqueWork("auto_sync_work").single().let {
            // The defaults observed are a 12 hour period, unmetered network and battery not low.
            assertEquals(TimeUnit.HOURS.toMillis(12), it.periodicityInfo!!.repeatIntervalMillis)
            assertEquals(NetworkType.UNMETERED, it.constraints.requiredNetworkType)
            assertTrue(it.constraints.requiresBatteryNotLow())
        }

        AutoSyncWorker.setWifiOnly(app, false)
        AutoSyncWorker.setBatteryNotLow(app, false)
        // An interval of 0 results in a 30 minute period. The checks below pass without another
        // schedule call, so each setter reschedules the unique work.
        AutoSyncWorker.setInterval(app, 0)
        uniqueWork("auto_sync_work").single().let {
            assertEquals(TimeUnit.MINUTES.toMillis(30), it.periodicityInfo!!.repeatIntervalMillis)
            assertEquals(NetworkType.CONNECTED, it.constraints.requiredNetworkType)
            assertFalse(it.constraints.requiresBatteryNotLow())
        }
    }

    @Test
    fun disablingCancelsAutoSync() {
        AutoSyncWorker.schedule(app)
        AutoSyncWorker.setEnabled(app, false)
        assertFalse(AutoSyncWorker.isEnabled(app))
        AutoSyncWorker.schedule(app)
        // After disabling, schedule leaves the unique periodic work cancelled instead of enqueued.
        assertEquals(WorkInfo.State.CANCELLED, uniqueWork("auto_sync_work").single().state)
    }

    @Test
    fun syncNowKeepsOneQueuedSync() {
        AutoSyncWorker.syncNow(app)
        AutoSyncWorker.syncNow(app)
        // Two calls still leave one entry under the immediate unique name, queued and tagged
        // immediate_sync.
        val work = uniqueWork("auto_sync_immediate_work").single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue("immediate_sync" in work.tags)
    }

    @Test
    fun syncRunSendsDeletionsUploadsAndDownloadsDelta() {
        CloudStub.start()
        // Une commande à supprimer et une commande d'un autre client, déjà sur le cloud
        CloudApi.post("ENT-1", "commandes", listOf(order(9), order(3)))
        // Local orders are 1 and 2, while 3 and 9 exist only on the cloud.
        addLocalCompany(1, 2)
        io {
            // The raw insert queues the deletion of cloud order 9, and its queue id is generated.
            database.openHelper.writableDatabase.execSQL(
                "INSERT INTO pending_deletions (tableName, recordId) VALUES (?, ?)", arrayOf("commandes", "9")
            )
        }

        val info = runSyncNow()

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // The output data must report success, an applied delta, and a sync time equal to the
        // stored last sync time.
        assertTrue(info.outputData.getBoolean(AutoSyncWorker.OUTPUT_SUCCESS, false))
        assertTrue(info.outputData.getBoolean(AutoSyncWorker.OUTPUT_DELTA_APPLIED, false))
        assertTrue(AutoSyncWorker.getLastSyncTime(app) > 0)
        assertEquals(AutoSyncWorker.getLastSyncTime(app), info.outputData.getLong(AutoSyncWorker.OUTPUT_SYNCED_AT, -1))
        // The cloud ends with 1 and 2 uploaded, 3 kept and 9 deleted.
        assertEquals(setOf("1", "2", "3"), CloudApi.get("ENT-1", "commandes").map { it.getString("id") }.toSet())
        // Order 3 arrives locally through the download; order 9 was never local.
        assertEquals(listOf(1L, 2L, 3L), io { database.commandeDao().getAll().map { it.id }.sorted() })
        assertTrue(io { database.pendingDeletionDao().getAll() }.isEmpty())
        // Notification id 1001 is the one posted for this successful run.
        assertNotNull(notification(1001))
    }

    @Test
    fun unreachableCloudRetriesAndKeepsSyncTime() {
        // No cloud stub is started in this test.
        addLocalCompany(1)
        val info = runSyncNow()
        // ENQUEUED after an attempt means the worker asked for a retry. The last sync time stays
        // 0, and notification 1002 is posted instead of 1001.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(0L, AutoSyncWorker.getLastSyncTime(app))
        assertNotNull(notification(1002))
        assertNull(notification(1001))
    }

    @Test
    fun noLocalCompanyFails() {
        // Without a local company the run ends FAILED and is not retried.
        assertEquals(WorkInfo.State.FAILED, runSyncNow().state)
    }

    @Test
    fun uploadOnlyModeDownloadsNothing() {
        CloudStub.start()
        CloudApi.post("ENT-1", "commandes", listOf(order(3)))
        addLocalCompany(1)
        AutoSyncWorker.setBidirectional(app, false)

        val info = runSyncNow()

        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // The read defaults to true, so this check also fails if the key is missing.
        assertFalse(info.outputData.getBoolean(AutoSyncWorker.OUTPUT_DELTA_APPLIED, true))
        assertEquals(setOf("1", "3"), CloudApi.get("ENT-1", "commandes").map { it.getString("id") }.toSet())
        // The upload still ran, but order 3 did not reach the local table.
        assertEquals(listOf(1L), io { database.commandeDao().getAll().map { it.id } })

        // De retour en bidirectionnel, la commande arrivée sur le cloud pendant ce temps est reçue
        AutoSyncWorker.setBidirectional(app, true)
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncNow().state)
        // After the second run, the local table holds 1 and 3.
        assertEquals(listOf(1L, 3L), io { database.commandeDao().getAll().map { it.id }.sorted() })
    }

    @Test
    fun cloudChangeDuringDownloadComesWithNextDelta() {
        CloudStub.start()
        addLocalCompany(1)
        // Une écriture locale en cours fait attendre l'enregistrement du téléchargement ; le cloud
        // reçoit la commande 4 après les lectures du téléchargement
        val locked = CountDownLatch(1)
        // The thread holds a write transaction, which blocks the worker's download write. It waits
        // until the cloud lists orders, meaning the upload has happened, sleeps 300 ms, posts
        // order 4, then ends the transaction.
        thread(isDaemon = true) {
            database.openHelper.writableDatabase.run {
                beginTransaction()
                locked.countDown()
                while (CloudApi.get("ENT-1", "commandes").isEmpty()) Thread.sleep(20)
                Thread.sleep(300)
                CloudApi.post("ENT-1", "commandes", listOf(order(4)))
                endTransaction()
            }
        }
        // The sync is started only once the lock is held.
        locked.await()

        assertEquals(WorkInfo.State.SUCCEEDED, runSyncNow().state)
        assertEquals(WorkInfo.State.SUCCEEDED, runSyncNow().state)
        // The first run's reads happened before order 4 reached the cloud; the test requires the
        // second run's delta to still bring it in.
        assertEquals(listOf(1L, 4L), io { database.commandeDao().getAll().map { it.id }.sorted() })
    }
}
