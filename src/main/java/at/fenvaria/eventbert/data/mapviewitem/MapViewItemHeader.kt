package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A place on the map: a circle of range metres around latitude/longitude, with optional messages
 * for entering and leaving it.
 */
@Entity(tableName = "mapviewitem_header")
data class MapViewItemHeader(
    @PrimaryKey @ColumnInfo(name = "mapViewItemId") var id: Long,
    var title: String?,
    var address: String?,
    var latitude: Double,
    var longitude: Double,
    var range: Double,
    var onLeaveMessage: String?,
    var onEnterMessage: String?,
    var publishDate: String?,
    var unpublishDate: String?,
    var created_at: String?,
    var updated_at: String?,
    var deleted: Boolean,
    var map_view_pin_color: String?
)
