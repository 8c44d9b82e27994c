/*
 * Beacon region of a conference room, kept in its own table: it adds the room id and inherits the
 * beaconRegionId key and other columns.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity

@Entity(tableName = "room_beacon_region")
class RoomBeaconRegion(
    var conference_room: Long,
    id: Long,
    uuid: String,
    major: Int,
    minor: Int,
    distance: String,
    created_at: String,
    updated_at: String,
    deleted: Boolean
) : BeaconRegion(id, uuid, major, minor, distance, created_at, updated_at, deleted)
