package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An iBeacon region (uuid, major, minor). Room and challenge beacon regions extend it with the id
 * of what they belong to.
 */
@Entity(tableName = "beacon_region")
open class BeaconRegion(
    @PrimaryKey @ColumnInfo(name = "beaconRegionId") var id: Long,
    var uuid: String,
    var major: Int,
    var minor: Int,
    var distance: String,
    var created_at: String,
    var updated_at: String,
    var deleted: Boolean
)
