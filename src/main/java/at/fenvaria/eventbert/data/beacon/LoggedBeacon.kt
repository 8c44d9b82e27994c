/*
 * Room entity for one recorded beacon sighting in logged_beacon. A new row gets its id from the
 * database and starts with synced false.
 */
package at.fenvaria.eventbert.data.beacon

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "logged_beacon")
class LoggedBeacon(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "loggedBeaconId") var id: Long? = null, //On Insertion ID is null -> set correct id
    var uuid: String,
    var major: Int,
    var minor: Int,
    var signal_strength: Double,
    var device_id: String,
    var time_stamp: String,
    var eventApp: String,
    var synced: Boolean = false
) {
    /**
     * Copies only the sighting fields into a LoggedBeaconDto. The local id and the synced flag are
     * left out.
     */
    @Ignore
    fun toLoggedBeaconDto() =
            LoggedBeaconDto(
                    uuid,
                    major,
                    minor,
                    signal_strength,
                    device_id,
                    time_stamp,
                    eventApp)
}
