/*
 * A Room join table that links agenda items to content objects for Favorite's relations. The
 * composite key allows each pair only once, and both foreign keys require the referenced rows to
 * exist.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

@Entity(
    tableName = "favorite_cross_reference",
    primaryKeys = ["agendaItemId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = AgendaItemHeader::class, parentColumns = ["agendaItemId"], childColumns = ["agendaItemId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "agendaItemId"], name = "favoriteCrossReferenceIndex")]
)
data class FavoriteCrossReference (
    val agendaItemId: Long,
    val contentId: Long
)
