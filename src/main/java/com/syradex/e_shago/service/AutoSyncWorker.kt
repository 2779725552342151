/*
 * Keeps a company's local database in step with the cloud through WorkManager, driven by switches
 * stored in one SharedPreferences file. The companion's setters write a preference and then call
 * schedule, which rebuilds the periodic request from the stored values and replaces the queued one
 * under a fixed unique name. syncNow queues a separate one-time run under another name. Each run
 * of doWork pushes pending deletions and uploads everything, and in bidirectional mode also
 * downloads changes since the stored last_sync_time. It then advances that timestamp, posts a
 * notification, and returns success with output data or asks WorkManager to retry.
 */
package com.syradex.e_shago.service

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.syradex.e_shago.data.database.AppDatabase
import com.syradex.e_shago.data.sync.DeleteSyncService
import com.syradex.e_shago.data.sync.SyncService
import com.syradex.e_shago.utils.NotificationHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker pour la synchronisation automatique en arrière-plan
 * Utilise WorkManager pour synchroniser périodiquement les données avec le cloud
 */
class AutoSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * All scheduling state lives in the preferences file named below and in WorkManager's queue
     * under the two unique work names, so these functions need only a Context and no instance of
     * the worker.
     */
    companion object {
        private const val TAG = "AutoSyncWorker"
        /**
         * Unique name of the periodic work. schedule and cancel act only on this name, so cancel
         * leaves alone the one-time work queued by syncNow.
         */
        private const val WORK_NAME = "auto_sync_work"
        /**
         * Every getter and setter here, and doWork itself, reads this same file, which is how a
         * setting changed elsewhere reaches the next run.
         */
        private const val PREFS_NAME = "auto_sync_settings"
        private const val KEY_AUTO_SYNC_ENABLED = "auto_sync_enabled"
        private const val KEY_SYNC_INTERVAL_HOURS = "sync_interval_hours"
        /**
         * Written only by doWork, in milliseconds since the epoch. It is read back as the delta
         * start of the next download and exposed through getLastSyncTime.
         */
        private const val KEY_LAST_SYNC_TIME = "last_sync_time"
        private const val KEY_WIFI_ONLY = "wifi_only"
        private const val KEY_BATTERY_NOT_LOW = "battery_not_low"
        /**
         * doWork reads this at the start of each run rather than baking it into the request, which
         * is why setBidirectional does not need to reschedule.
         */
        private const val KEY_BIDIRECTIONAL = "bidirectional_sync"

        // Nom unique pour la synchronisation immédiate
        private const val IMMEDIATE_WORK_NAME = "auto_sync_immediate_work"

        // Clés des données de sortie du worker
        const val OUTPUT_SUCCESS = "success"
        /**
         * OUTPUT_SYNCED_AT holds the same millisecond value written to last_sync_time after a
         * download.
         */
        const val OUTPUT_SYNCED_AT = "synced_at"
        /**
         * True only when the download step ran and reported success. It is always false in
         * upload-only mode, even when the run succeeded.
         */
        const val OUTPUT_DELTA_APPLIED = "delta_applied"

        /**
         * Planifie la synchronisation automatique
         */
        fun schedule(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Auto sync defaults to on when the key was never written. When it is off, any queued
            // periodic work is cancelled so the stored switch and the queue agree.
            val isEnabled = prefs.getBoolean(KEY_AUTO_SYNC_ENABLED, true)
            if (!isEnabled) {
                Log.d(TAG, "❌ Synchronisation automatique désactivée")
                cancel(context)
                return
            }

            // 12 hours is used when nothing was stored, a stored 0 becomes a 30-minute period
            // below, and any other value is taken as hours unchanged.
            val intervalHours = prefs.getLong(KEY_SYNC_INTERVAL_HOURS, 12)
            val wifiOnly = prefs.getBoolean(KEY_WIFI_ONLY, true)
            val batteryNotLow = prefs.getBoolean(KEY_BATTERY_NOT_LOW, true)

            // Configurer les contraintes
            val constraintsBuilder = Constraints.Builder()

            // UNMETERED is how WorkManager expresses Wi-Fi only, while CONNECTED accepts any
            // network, metered ones included.
            if (wifiOnly) {
                constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED)
            } else {
                constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED)
            }

            if (batteryNotLow) {
                constraintsBuilder.setRequiresBatteryNotLow(true)
            }

            // With intervalHours 0 the period is 30 minutes and a run may start in its last 15
            // minutes; with the default 12 the period is 12 hours with the same 15-minute flex
            // window. A run that returns retry is tried again with exponential backoff starting at
            // 10 seconds.
            val constraints = constraintsBuilder.build()

            // Créer la requête périodique
            val syncRequest = PeriodicWorkRequestBuilder<AutoSyncWorker>(
                if (intervalHours == 0L) 30 else intervalHours,
                if (intervalHours == 0L) TimeUnit.MINUTES else TimeUnit.HOURS,
                15, // Flex interval
                TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .addTag("auto_sync_work")
                .build()

            // Planifier la synchronisation
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.UPDATE,
                syncRequest
            )

            // The enqueue above uses UPDATE, so calling schedule again after a setting changes
            // alters the already queued periodic work in place instead of adding a second copy.
            // The log text mirrors the period choice: 0 reads as 30 minutes and 1 as a single
            // hour.
            Log.d(TAG, "✅ Synchronisation automatique planifiée : toutes les ${
                if (intervalHours == 0L) "30 minutes" else if (intervalHours == 1L) "1 heure" else "$intervalHours heures"
            }")
            Log.d(TAG, "   - WiFi uniquement: $wifiOnly")
            Log.d(TAG, "   - Batterie non faible: $batteryNotLow")
        }

        /**
         * Annule la synchronisation automatique
         */
        fun cancel(context: Context) {
            // Cancels only the periodic work and does not touch the preference, so a later
            // schedule call requeues it while the stored switch is still on.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "❌ Synchronisation automatique annulée")
        }

        /**
         * Active/désactive la synchronisation automatique
         */
        fun setEnabled(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the schedule or cancel call that follows already sees the new value.
            prefs.edit().putBoolean(KEY_AUTO_SYNC_ENABLED, enabled).apply()

            if (enabled) {
                schedule(context)
            } else {
                cancel(context)
            }
        }

        /**
         * Vérifie si la synchronisation automatique est activée
         */
        fun isEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Uses the same default of true as schedule, so both agree when the key is missing.
            return prefs.getBoolean(KEY_AUTO_SYNC_ENABLED, true)
        }

        /**
         * Définit l'intervalle de synchronisation en heures
         */
        fun setInterval(context: Context, hours: Long) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Any Long is stored as given; schedule later maps 0 to 30 minutes and uses any other
            // value as hours.
            prefs.edit().putLong(KEY_SYNC_INTERVAL_HOURS, hours).apply()

            // Reprogrammer si activé
            if (isEnabled(context)) {
                // Rescheduling happens only while enabled, so changing the interval with auto sync
                // off just stores it for the next setEnabled(true).
                schedule(context)
            }
        }

        /**
         * Définit si la sync nécessite WiFi uniquement
         */
        fun setWifiOnly(context: Context, wifiOnly: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_WIFI_ONLY, wifiOnly).apply()

            // Reprogrammer si activé
            if (isEnabled(context)) {
                // Same pattern as setInterval: the new network rule takes effect through schedule
                // rebuilding the constraints, and only while enabled.
                schedule(context)
            }
        }

        /**
         * Définit si la sync nécessite batterie non faible
         */
        fun setBatteryNotLow(context: Context, batteryNotLow: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_BATTERY_NOT_LOW, batteryNotLow).apply()

            // Reprogrammer si activé
            if (isEnabled(context)) {
                schedule(context)
            }
        }

        /**
         * Définit le mode de synchronisation (bidirectionnelle ou unidirectionnelle)
         */
        fun setBidirectional(context: Context, bidirectional: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // There is no reschedule here because doWork reads this flag on each run, so the next
            // run, periodic or immediate, uses the new mode.
            prefs.edit().putBoolean(KEY_BIDIRECTIONAL, bidirectional).apply()
        }

        /**
         * Récupère le timestamp de la dernière synchronisation
         */
        fun getLastSyncTime(context: Context): Long {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Returns 0 when no run has ever advanced the timestamp. doWork passes this value
            // unchanged to restoreAllFromCloud as the delta start.
            return prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
        }

        /**
         * Sync immédiate unique (no-op si une sync immédiate est déjà en file)
         */
        fun syncNow(context: Context) {
            // The immediate request uses the same network and battery preferences as the periodic
            // one, so it waits until those constraints are met rather than running at once.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val wifiOnly = prefs.getBoolean(KEY_WIFI_ONLY, true)
            val batteryNotLow = prefs.getBoolean(KEY_BATTERY_NOT_LOW, true)

            val constraintsBuilder = Constraints.Builder()
            constraintsBuilder.setRequiredNetworkType(
                if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED
            )
            if (batteryNotLow) constraintsBuilder.setRequiresBatteryNotLow(true)

            // No backoff criteria are set here, so a retry of the immediate run follows
            // WorkManager's default backoff. Both requests carry the auto_sync_work tag, so
            // observing by that tag covers periodic and immediate runs alike.
            val syncRequest = OneTimeWorkRequestBuilder<AutoSyncWorker>()
                .setConstraints(constraintsBuilder.build())
                .addTag("immediate_sync")
                .addTag("auto_sync_work")
                .build()

            // KEEP = ne remplace pas celle en cours, ignore si identique déjà en file
            WorkManager.getInstance(context).enqueueUniqueWork(
                IMMEDIATE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                syncRequest
            )

            Log.d(TAG, "🚀 Synchronisation immédiate demandée (unique)")
        }
    }

    /**
     * Runs on the IO dispatcher. The steps run strictly in sequence: pending deletions, then the
     * upload, then, in bidirectional mode, the delta download. results collects one line per step
     * for the notification.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "🔄 Début de la synchronisation automatique...")

        try {
            val database = AppDatabase.getDatabase(applicationContext)
            val entrepriseDao = database.entrepriseDao()

            // Only the first company row is synced. With none stored the run returns failure,
            // which WorkManager does not retry.
            val entreprise = entrepriseDao.getFirstEntreprise()
            if (entreprise == null) {
                Log.w(TAG, "⚠️ Aucune entreprise trouvée, synchronisation annulée")
                return@withContext Result.failure()
            }

            val codeEntreprise = entreprise.codeEntreprise
            val syncService = SyncService(applicationContext)
            val prefs = applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val bidirectional = prefs.getBoolean(KEY_BIDIRECTIONAL, true)

            val results = mutableListOf<String>()

            // =========================================================
            // 🗑️ ÉTAPE 0 — SUPPRESSIONS EN ATTENTE
            // =========================================================
            var allSuccess = true
            // Set only by a successful download. Together with allSuccess, it decides whether
            // last_sync_time moves forward.
            var deltaApplied = false

            Log.d(TAG, "🗑️ Vérification des suppressions en attente...")
            // The deletion step has its own catch, so an exception here is logged and noted in
            // results, but the upload still runs and allSuccess stays true.
            try {
                val deleteSyncService = DeleteSyncService(applicationContext)
                val trashResult = deleteSyncService.syncPendingDeletions()

                // Nothing is added to results when no deletions were pending. For example, pending
                // 3 with success true adds a line reporting trashResult.synced deletions.
                if (trashResult.pending > 0) {
                    if (trashResult.success) {
                        results.add("🗑️ ${trashResult.synced} suppression(s) synchronisée(s)")
                        Log.d(TAG, "✅ Suppressions synchronisées: ${trashResult.synced}")
                    } else {
                        results.add("⚠️ Suppressions: ${trashResult.failed} échec(s)")
                        Log.w(TAG, "⚠️ Échecs de suppression: ${trashResult.failed}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "❌ Erreur sync suppressions: ${e.message}", e)
                results.add("⚠️ Erreur sync suppressions")
            }

            // Pris avant tout échange avec le cloud : ce qui y change pendant la synchronisation
            // revient avec le prochain delta
            val now = System.currentTimeMillis()

            // =========================================================
            // ⬆️ STEP 1 — UPLOAD LOCAL → CLOUD (toujours full)
            // =========================================================
            if (bidirectional) {
                Log.d(TAG, "⬆️ Upload vers le cloud...")
                // The upload is a full push regardless of the stored timestamp. A failed upload
                // marks the run incomplete, but the download below still runs.
                val uploadResult = syncService.syncAllToCloud(codeEntreprise)
                if (uploadResult.success) {
                    results.add("✅ Upload: ${uploadResult.message}")
                } else {
                    results.add("⚠️ Upload: ${uploadResult.message}")
                    allSuccess = false
                }

                // =========================================================
                // ⬇️ STEP 2 — DOWNLOAD CLOUD → LOCAL (DELTA sync)
                // Ne télécharge que les records modifiés depuis la dernière sync
                // =========================================================
                val lastSync = getLastSyncTime(applicationContext)
                Log.d(TAG, "⬇️ Download depuis le cloud (lastSync=$lastSync)...")

                // Receives the stored timestamp unchanged, including 0 when none has been saved
                // yet.
                val downloadResult = syncService.restoreAllFromCloud(
                    codeEntreprise,
                    lastSyncTimestamp = lastSync
                )
                if (downloadResult.success) {
                    results.add("✅ Download: ${downloadResult.message}")
                    deltaApplied = true
                } else {
                    results.add("⚠️ Download: ${downloadResult.message}")
                    allSuccess = false
                }
            } else {
                // Mode unidirectionnel
                Log.d(TAG, "⬆️ Upload uniquement vers le cloud...")
                // In upload-only mode the download is skipped, so deltaApplied stays false and
                // last_sync_time never advances, even though the run can still return success.
                val uploadResult = syncService.syncAllToCloud(codeEntreprise)
                if (uploadResult.success) {
                    results.add("✅ ${uploadResult.message}")
                } else {
                    results.add("⚠️ ${uploadResult.message}")
                    allSuccess = false
                }
            }

            // =========================================================
            // Finalisation
            // =========================================================
            // last_sync_time advances only when every step succeeded and a download ran. A failed
            // upload or download, or upload-only mode, keeps the old timestamp, so the next delta
            // download covers the missed window again. Failures in the deletions step do not block
            // the advance.
            if (allSuccess && deltaApplied) {
                prefs.edit().putLong(KEY_LAST_SYNC_TIME, now).apply()
            } else {
                Log.w(TAG, "⏸️ last_sync_time conservé (synchronisation incomplète)")
            }

            // A notification is posted for partial runs as well. On success, the joined results
            // text is not shown, because showSyncNotification uses a fixed message then.
            showSyncNotification(allSuccess, results.joinToString("\n"))
            Log.d(TAG, "✅ Synchronisation automatique terminée")

            // Expose l'horodatage de la sync et l'indicateur delta
            if (allSuccess) {
                // For example, a bidirectional run where upload and download both succeed returns
                // success true, synced_at equal to the saved last_sync_time, and delta_applied
                // true. An upload-only success returns delta_applied false, with a synced_at value
                // that was not saved.
                Result.success(
                    workDataOf(
                        OUTPUT_SUCCESS to true,
                        OUTPUT_SYNCED_AT to now,
                        OUTPUT_DELTA_APPLIED to deltaApplied
                    )
                )
            } else {
                // Any failed upload or download ends in retry, which for the periodic work uses
                // the 10-second exponential backoff set in schedule. No output data is produced in
                // this case.
                Result.retry()
            }

        } catch (e: Exception) {
            // Exceptions outside the deletion step, including those from the database or the sync
            // services, land here. last_sync_time is left unchanged and the run is retried.
            Log.e(TAG, "❌ Erreur lors de la synchronisation automatique: ${e.message}", e)
            showSyncNotification(false, "Erreur: ${e.message}")
            Result.retry()
        }
    }

    /**
     * Affiche une notification du résultat de la synchronisation
     */
    private fun showSyncNotification(success: Boolean, message: String) {
        // Notification errors are swallowed here. Because this is called inside doWork's try,
        // letting one escape would turn a finished sync into a retry.
        try {
            if (success) {
                // The separate ids 1001 and 1002 mean a success notice replaces only an earlier
                // success notice and leaves a partial-sync notice in place, and the reverse holds
                // too.
                NotificationHelper.showSystemNotification(
                    context = applicationContext,
                    notificationId = 1001,
                    title = "✅ Synchronisation réussie",
                    message = "Données synchronisées automatiquement"
                )
            } else {
                NotificationHelper.showSystemNotification(
                    context = applicationContext,
                    notificationId = 1002,
                    title = "⚠️ Synchronisation partielle",
                    message = message
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur affichage notification: ${e.message}")
        }
    }
}
