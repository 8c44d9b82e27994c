package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

/**
 * An agenda item header with its content. Rooms are not loaded by Room; DatabaseHandler and the
 * agenda view model fill them in.
 */
data class AgendaItem @JvmOverloads constructor(
    @Embedded val agendaItemHeader: AgendaItemHeader,
    @Relation(
        parentColumn = "agendaItemId",
        entityColumn = "contentId",
        associateBy = Junction(AgendaItemContentCrossReference::class)
    )
    var content: List<ContentObject>?,
    @Ignore var rooms: List<AgendaItemRoom>? = null
) : Comparable<AgendaItem> {
    // Orders by start time, then by sequence number; items without a start time sort last.
    override fun compareTo(other: AgendaItem): Int {
        if (other.agendaItemHeader.startTime == null) return -1
        if (this.agendaItemHeader.startTime == null) return 1
        val timeComp = this.agendaItemHeader.startTime.compareTo(other.agendaItemHeader.startTime)
        return if (timeComp == 0) this.agendaItemHeader.seqnbr.compareTo(other.agendaItemHeader.seqnbr) else timeComp
    }
}
