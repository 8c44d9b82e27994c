/*
 * Stored room row; its id column is named roomId so the room join tables and AgendaItemRoom can
 * match it.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "room_header")
data class AgendaItemRoomHeader(
    @PrimaryKey @ColumnInfo(name = "roomId") var id: Long,
    var title: String,
    var plan: String?,
    var description: String?,
    var onEnterMessage: String?,
    var onLeaveMessage: String?,
    var deleted: Boolean
)
