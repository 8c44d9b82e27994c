/*
 * Assembles one favorite for Room: the FavoriteHeader row plus the content object and agenda item
 * header it refers to, each looked up through favorite_cross_reference by matching contentId or
 * agendaItemId. Sorting a list of these orders favorites by their agenda item's schedule.
 */
package at.fenvaria.eventbert.data.agendaitem

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

data class Favorite (

    @Embedded
    var favoriteHeader: FavoriteHeader? = null,

    @Relation(
        parentColumn = "contentId",
        entityColumn = "contentId",
        associateBy = Junction(FavoriteCrossReference::class, parentColumn = "contentId", entityColumn = "contentId")
    )
    var content: ContentObject? = null,

    @Relation(
        parentColumn = "agendaItemId",
        entityColumn = "agendaItemId",
        associateBy = Junction(FavoriteCrossReference::class, parentColumn = "agendaItemId", entityColumn = "agendaItemId")
    )
    var agendaItemHeader: AgendaItemHeader? = null,
): Comparable<Favorite> {
    // Orders by start time, then by sequence number; entries missing either value sort last, and
    // two missing the same value are equal.
    override fun compareTo(other: Favorite): Int {
        // Two favorites that both lack a start time compare equal; if only other lacks one, this
        // returns -1, so this sorts first.
        if(other.agendaItemHeader?.getStartTime() == null) return if(this.agendaItemHeader?.getStartTime() == null) 0 else -1
        if(this.agendaItemHeader?.getStartTime() == null) return 1
        // The not-null assertion cannot fail here, because the first check already returned when
        // other's start time was null.
        val timeComp = this.agendaItemHeader?.getStartTime()?.compareTo(other.agendaItemHeader?.getStartTime()!!) ?: 0
        return if(timeComp == 0){
            if(other.agendaItemHeader?.seqnbr == null) return if(this.agendaItemHeader?.seqnbr == null) 0 else -1
            if(this.agendaItemHeader?.seqnbr == null) return 1
            this.agendaItemHeader?.seqnbr?.compareTo(other.agendaItemHeader?.seqnbr!!) ?: 0
        }else timeComp
    }
}
