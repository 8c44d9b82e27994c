package at.fenvaria.eventbert.data.calendar

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation
import at.fenvaria.eventbert.data.ContentObject

/**
 * A calendar event with its content. The header is read both as a property and through
 * getCalendarEventHeader().
 */
class CalendarEvent(
    @Embedded @JvmField var calendarEventHeader: CalendarEventHeader,
    @Relation(
        parentColumn = "calendarEventId",
        entityColumn = "contentId",
        associateBy = Junction(CalendarEventContentCrossReference::class)
    )
    var content: List<ContentObject>?
) {
    fun getCalendarEventHeader() = calendarEventHeader
}
