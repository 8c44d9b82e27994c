/*
 * A beacon region tied to a challenge, kept in its own table: it adds the challenge id and passes
 * every other column to BeaconRegion.
 */
package at.fenvaria.eventbert.data

import androidx.room.Entity
import at.fenvaria.eventbert.data.agendaitem.BeaconRegion

@Entity(tableName = "challenge_beacon_region")
class ChallengeBeaconRegion(
    var challenge: Long,
    id: Long,
    uuid: String,
    major: Int,
    minor: Int,
    distance: String,
    created_at: String,
    updated_at: String,
    deleted: Boolean
) : BeaconRegion(id, uuid, major, minor, distance, created_at, updated_at, deleted)
