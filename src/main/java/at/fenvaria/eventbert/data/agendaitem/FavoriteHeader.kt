/*
 * A Room row recording which agenda item and content a favorite joins; leaving the id at zero lets
 * Room generate one on insert.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_header")
data class FavoriteHeader(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    var agendaItemId: Long,
    var contentId: Long,
    var roomName: String,
    var wasUpdated: Boolean = false,
)
