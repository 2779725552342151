/*
 * Defines the queue of deletions waiting to reach the cloud: each row names a cloud table and a
 * record id, and the queue is read whole and emptied row by row.
 */
package com.syradex.e_shago.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * Suppression locale pas encore envoyée au cloud
 */
@Entity(tableName = "pending_deletions")
data class PendingDeletion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val tableName: String,
    val recordId: String
)

@Dao
interface PendingDeletionDao {
    @Query("SELECT * FROM pending_deletions")
    fun getAll(): List<PendingDeletion>

    /**
     * The delete matches by primary key, so the row passed must carry the id it was stored with.
     */
    @Delete
    fun delete(deletion: PendingDeletion)
}
