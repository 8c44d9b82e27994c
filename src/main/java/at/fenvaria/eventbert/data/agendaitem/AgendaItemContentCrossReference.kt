/*
 * Join row linking an agenda item to a content page. The composite key allows each pair only once,
 * and the foreign keys require both rows to exist.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The index leads with contentId, so lookups from a content page to its agenda items avoid a full
 * scan.
 */
@Entity(
    primaryKeys = ["agendaItemId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = AgendaItemHeader::class, parentColumns = ["agendaItemId"], childColumns = ["agendaItemId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "agendaItemId"], name = "agendaItemContentCrossRefIndex")]
)
data class AgendaItemContentCrossReference(
    val agendaItemId: Long,
    val contentId: Long
)
