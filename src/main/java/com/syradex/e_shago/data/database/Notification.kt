/*
 * Defines the notification table, keyed by the cloud id, and a DAO that only does bulk inserts.
 */
package com.syradex.e_shago.data.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey

/**
 * Notification reçue du cloud ; son identifiant cloud est la clé
 */
@Entity(tableName = "notifications")
data class Notification(
    @PrimaryKey val id: String,
    val userId: Long,
    val titre: String,
    val message: String
)

@Dao
interface NotificationDao {
    /**
     * REPLACE on the string id overwrites the row when the same cloud notification is inserted
     * again, so no duplicate is added and no conflict error is raised.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(notifications: List<Notification>)
}
