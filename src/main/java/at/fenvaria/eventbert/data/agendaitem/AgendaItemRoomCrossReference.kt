/*
 * Join row pairing an agenda item with a room; each pair is stored once, and no foreign keys are
 * declared.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.Index

@Entity(
    primaryKeys = ["agendaItemId", "roomId"],
    indices = [Index(value = ["roomId", "agendaItemId"], name = "agendaItemRoomCrossRefIndex")]
)
data class AgendaItemRoomCrossReference(
    val agendaItemId: Long,
    val roomId: Long
)
