package com.syradex.e_shago.data.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity(tableName = "entreprises")
data class Entreprise(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val codeEntreprise: String
)

@Dao
interface EntrepriseDao {
    @Query("SELECT * FROM entreprises ORDER BY id LIMIT 1")
    fun getFirstEntreprise(): Entreprise?

    @Query("SELECT * FROM entreprises")
    fun getAll(): List<Entreprise>

    /**
     * REPLACE overwrites a row with the same id, and an id of 0 lets Room generate a new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(entreprises: List<Entreprise>)
}
