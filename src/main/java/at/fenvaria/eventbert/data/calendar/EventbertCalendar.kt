package at.fenvaria.eventbert.data.calendar

import androidx.room.Embedded
import androidx.room.Ignore

/**
 * A calendar header. Its events are not loaded by Room; DatabaseHandler fills them in. The header
 * is read both as a property and through getCalendarHeader().
 */
class EventbertCalendar(@Embedded @JvmField var calendarHeader: EventbertCalendarHeader) {
    @Ignore
    var calendarEvents: List<CalendarEvent>? = null

    fun getCalendarHeader() = calendarHeader
}
