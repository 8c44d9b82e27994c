/*
 * Junction table through which MapViewItem loads its content: each row pairs a map item id with a
 * content id, and both are checked against their parent tables.
 */
package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The reversed index serves lookups that start from contentId.
 */
@Entity(
    primaryKeys = ["mapViewItemId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = MapViewItemHeader::class, parentColumns = ["mapViewItemId"], childColumns = ["mapViewItemId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "mapViewItemId"], name = "mapViewItemContentCrossRefIndex")]
)
data class MapViewItemContentCrossReference(
    val mapViewItemId: Long,
    val contentId: Long
)
