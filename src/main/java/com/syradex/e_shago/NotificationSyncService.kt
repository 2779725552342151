package com.syradex.e_shago

import android.util.Log
import com.syradex.e_shago.data.database.AppDatabase
import com.syradex.e_shago.data.database.Notification
import com.syradex.e_shago.data.sync.CloudApi

/**
 * Récupère les notifications de l'entreprise depuis le cloud et les enregistre localement
 */
object NotificationSyncService {

    private const val TAG = "NotificationSync"

    /**
     * Les erreurs remontent à l'appelant. Retourne le nombre de notifications reçues.
     */
    fun syncNotificationsFor(codeEntreprise: String, localUserId: Long, database: AppDatabase): Int {
        val notifications = CloudApi.get(codeEntreprise, "notifications").map {
            Notification(it.getString("id"), localUserId, it.optString("titre"), it.optString("message"))
        }
        // L'identifiant cloud est la clé : une nouvelle synchronisation n'ajoute pas de doublon
        database.notificationDao().insertAll(notifications)
        Log.d(TAG, "🔔 ${notifications.size} notification(s) synchronisée(s)")
        return notifications.size
    }
}
