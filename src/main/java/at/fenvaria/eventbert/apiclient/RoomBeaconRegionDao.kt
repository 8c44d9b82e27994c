package at.fenvaria.eventbert.apiclient

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion

@Dao
abstract class RoomBeaconRegionDao {
    @Query("SELECT * FROM room_beacon_region")
    abstract fun getAllRoomBeaconRegions(): List<RoomBeaconRegion>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(roomBeaconRegions: List<RoomBeaconRegion>)
}
