/*
 * Replays queued local deletions against the cloud, one DELETE per row, and counts how many went
 * through. A row leaves the queue only after its request succeeds, so failed rows are kept for the
 * next run.
 */
package com.syradex.e_shago.data.sync

import android.content.Context
import android.util.Log
import com.syradex.e_shago.data.database.AppDatabase

/**
 * Envoie au cloud les suppressions locales en attente
 */
class DeleteSyncService(context: Context) {

    data class DeleteSyncResult(val pending: Int, val synced: Int, val failed: Int) {
        val success: Boolean get() = failed == 0
    }

    /**
     * The shared database instance comes from the application context.
     */
    private val database = AppDatabase.getDatabase(context)

    fun syncPendingDeletions(): DeleteSyncResult {
        val dao = database.pendingDeletionDao()
        val pending = dao.getAll()
        // The company is looked up once. If there is none, checkNotNull throws for every row, each
        // throw is caught, and the queue stays as it was.
        val codeEntreprise = database.entrepriseDao().getFirstEntreprise()?.codeEntreprise
        var synced = 0
        for (deletion in pending) {
            try {
                CloudApi.delete(
                    checkNotNull(codeEntreprise) { "Aucune entreprise locale" },
                    deletion.tableName,
                    deletion.recordId
                )
                // Retirée de la file seulement une fois confirmée par le cloud
                dao.delete(deletion)
                synced++
            } catch (e: Exception) {
                // The failure is only logged, and the loop goes on with the next row.
                Log.w(TAG, "⚠️ Suppression ${deletion.tableName}/${deletion.recordId} non envoyée: ${e.message}")
            }
        }
        // Example: 3 pending rows with 2 confirmed give failed 1 and success false. An empty queue
        // gives 0, 0, 0 and success true.
        return DeleteSyncResult(pending.size, synced, pending.size - synced)
    }

    companion object {
        private const val TAG = "DeleteSyncService"
    }
}
