package at.fenvaria.eventbert.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A circle of range metres around latitude/longitude, belonging to a challenge.
 */
@Entity(tableName = "region")
data class Region(
    @PrimaryKey var id: Long,
    var latitude: Double,
    var longitude: Double,
    var range: Double,
    var address: String,
    var challenge: Long
)
