package com.syradex.e_shago.data.database

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

@Entity(tableName = "commandes")
data class Commande(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    // Date de la commande, en millisecondes
    val dateCommande: Long
)

@Dao
interface CommandeDao {
    // Date de la dernière commande, null s'il n'y en a aucune
    @Query("SELECT MAX(dateCommande) FROM commandes")
    fun getDateDerniereCommande(): Long?

    @Query("SELECT * FROM commandes")
    fun getAll(): List<Commande>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(commandes: List<Commande>)
}
