package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * A room with the beacon regions linked to it.
 */
data class AgendaItemRoom(
    @Embedded var agendaItemRoomHeader: AgendaItemRoomHeader,
    @Relation(
        parentColumn = "roomId",
        entityColumn = "beaconRegionId",
        associateBy = Junction(AgendaItemRoomBeaconRegionCrossReference::class)
    )
    var beacons: List<RoomBeaconRegion>?
)
