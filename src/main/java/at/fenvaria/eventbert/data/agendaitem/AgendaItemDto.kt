package at.fenvaria.eventbert.data.agendaitem

import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.database.DatabaseHandler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * An agenda item as the backend sends it, with its content and rooms. Times are ISO 8601 without
 * millis, for example "2022-08-22T09:00:00+0200"; colours are ARGB ints.
 */
class AgendaItemDto(
    val id: Long,
    val name: String,
    val location: String,
    val startTime: String,
    val endTime: String,
    val color: Int,
    val textColor: Int,
    val allDay: Boolean,
    val type: AgendaItemType,
    val headerImg: String?,
    val deleted: Boolean,
    val seqnbr: Long,
    val content: List<ContentObject>?,
    val rooms: List<AgendaItemRoom>?
) {
    fun toAgendaItemHeader(): AgendaItemHeader =
        AgendaItemHeader(id, name, location, toCalendar(startTime), toCalendar(endTime), color, type, headerImg, deleted, seqnbr)
            .apply {
                setTextColor(textColor)
                setAllDay(allDay)
            }

    private fun toCalendar(date: String): Calendar = Calendar.getInstance().apply {
        time = SimpleDateFormat(DatabaseHandler.ISO_8601_DATE_FORMAT_NO_MILLIS, Locale.US).parse(date)!!
    }
}
