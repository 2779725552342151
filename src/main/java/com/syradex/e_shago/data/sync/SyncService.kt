/*
 * Copies companies and orders between the local database and the cloud. The upload sends every
 * local row; the download takes the rows changed since a timestamp and writes them over local rows
 * that have the same id. Both methods catch any Exception and return it as a failed SyncResult
 * carrying the message.
 */
package com.syradex.e_shago.data.sync

import android.content.Context
import android.util.Log
import com.syradex.e_shago.data.database.AppDatabase
import com.syradex.e_shago.data.database.Commande
import com.syradex.e_shago.data.database.Entreprise
import org.json.JSONObject

/**
 * Synchronisation des données locales avec le cloud
 */
class SyncService(context: Context) {

    data class SyncResult(val success: Boolean, val message: String)

    private val database = AppDatabase.getDatabase(context)

    /**
     * Envoie toutes les entreprises et commandes locales vers le cloud (toujours complet)
     */
    fun syncAllToCloud(codeEntreprise: String): SyncResult = try {
        /**
         * All rows are read, so the upload grows with the local tables; only the download side
         * takes a since value.
         */
        val entreprises = database.entrepriseDao().getAll()
        val commandes = database.commandeDao().getAll()
        /**
         * Companies are posted before orders. If the orders post fails, the companies already sent
         * stay on the cloud and the result is still a failure.
         */
        CloudApi.post(codeEntreprise, "entreprises", entreprises.map {
            JSONObject().put("id", it.id).put("codeEntreprise", it.codeEntreprise)
        })
        CloudApi.post(codeEntreprise, "commandes", commandes.map {
            JSONObject().put("id", it.id).put("dateCommande", it.dateCommande)
        })
        /**
         * The counts are the local rows sent, e.g. "1 entreprise(s), 2 commande(s) envoyée(s)".
         */
        SyncResult(true, "${entreprises.size} entreprise(s), ${commandes.size} commande(s) envoyée(s)")
    } catch (e: Exception) {
        Log.e(TAG, "❌ Erreur upload: ${e.message}", e)
        SyncResult(false, "Erreur upload: ${e.message}")
    }

    /**
     * Télécharge les enregistrements modifiés sur le cloud depuis [lastSyncTimestamp] (0 = tout)
     * et les écrit dans la base locale (ajout ou remplacement)
     */
    fun restoreAllFromCloud(codeEntreprise: String, lastSyncTimestamp: Long = 0): SyncResult = try {
        // Both downloads and their parsing finish before anything is written. A network error, or
        // getLong or getString on a missing key, leaves the local tables untouched.
        val entreprises = CloudApi.get(codeEntreprise, "entreprises", lastSyncTimestamp).map {
            Entreprise(it.getLong("id"), it.getString("codeEntreprise"))
        }
        val commandes = CloudApi.get(codeEntreprise, "commandes", lastSyncTimestamp).map {
            Commande(it.getLong("id"), it.getLong("dateCommande"))
        }
        // A single transaction means either both tables receive their rows or neither does;
        // REPLACE overwrites local rows whose id already exists.
        database.runInTransaction {
            database.entrepriseDao().insertAll(entreprises)
            database.commandeDao().insertAll(commandes)
        }
        // The counts are the downloaded rows, e.g. "0 entreprise(s), 1 commande(s) reçue(s)" for a
        // delta that holds one order.
        SyncResult(true, "${entreprises.size} entreprise(s), ${commandes.size} commande(s) reçue(s)")
    } catch (e: Exception) {
        Log.e(TAG, "❌ Erreur download: ${e.message}", e)
        SyncResult(false, "Erreur download: ${e.message}")
    }

    companion object {
        private const val TAG = "SyncService"
    }
}
