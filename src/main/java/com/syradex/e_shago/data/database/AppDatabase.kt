/*
 * Declares the Room database that holds companies, orders, notifications and pending deletions,
 * and hands out one shared instance that is built on first use.
 */
package com.syradex.e_shago.data.database

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Base de données locale de l'application (une seule instance, fichier e_shago.db)
 */
@Database(
    entities = [Entreprise::class, Commande::class, Notification::class, PendingDeletion::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun entrepriseDao(): EntrepriseDao
    abstract fun commandeDao(): CommandeDao
    abstract fun notificationDao(): NotificationDao
    abstract fun pendingDeletionDao(): PendingDeletionDao

    companion object {
        /**
         * Volatile lets the unlocked read in getDatabase see a write made by another thread; tests
         * close this instance and set it to null to start from a fresh one.
         */
        @Volatile
        @VisibleForTesting
        internal var INSTANCE: AppDatabase? = null

        /**
         * The fast path reads the field without locking; inside the lock the field is read again,
         * so two threads racing on first use build only one database.
         */
        fun getDatabase(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context is used so the instance does not hold on to the activity
                // or service that asked for it.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "e_shago.db"
                ).build().also { INSTANCE = it }
            }
    }
}
