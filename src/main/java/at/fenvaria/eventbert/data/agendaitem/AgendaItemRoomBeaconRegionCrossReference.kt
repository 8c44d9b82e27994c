/*
 * Join row linking a room to a beacon region, through which AgendaItemRoom loads each room's
 * beacons; each pair is stored once and both ends must exist.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The second index, led by beaconRegionId, serves lookups from the beacon side.
 */
@Entity(
    primaryKeys = ["roomId", "beaconRegionId"],
    foreignKeys = [
        ForeignKey(entity = AgendaItemRoomHeader::class, parentColumns = ["roomId"], childColumns = ["roomId"]),
        ForeignKey(entity = RoomBeaconRegion::class, parentColumns = ["beaconRegionId"], childColumns = ["beaconRegionId"])
    ],
    indices = [Index(value = ["beaconRegionId", "roomId"], name = "agendaItemRoomBeaconRegionCrossRefIndex")]
)
data class AgendaItemRoomBeaconRegionCrossReference(
    val roomId: Long,
    val beaconRegionId: Long
)
