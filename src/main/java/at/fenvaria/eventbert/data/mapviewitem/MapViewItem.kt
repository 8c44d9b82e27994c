package at.fenvaria.eventbert.data.mapviewitem

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

/**
 * A map place with its content.
 */
data class MapViewItem(
    @Embedded var mapViewItemHeader: MapViewItemHeader,
    @Relation(
        parentColumn = "mapViewItemId",
        entityColumn = "contentId",
        associateBy = Junction(MapViewItemContentCrossReference::class)
    )
    var content: List<ContentObject>?
)
