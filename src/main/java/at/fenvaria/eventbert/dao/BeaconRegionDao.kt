/*
 * Reads all stored beacon regions through Room and inserts lists of them, replacing any row whose
 * key already exists.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

@Dao
abstract class BeaconRegionDao {
    @Query("SELECT * FROM beacon_region")
    abstract fun getAllBeaconRegions(): List<BeaconRegion>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(beaconRegions: List<BeaconRegion>)
}
