/*
 * Links calendar events to content objects, one row per pair, with foreign keys to the event
 * header and the content row.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import at.fenvaria.eventbert.data.ContentObject

/**
 * The composite key stores each pair once; the reversed index serves lookups that start from
 * contentId.
 */
@Entity(
    primaryKeys = ["calendarEventId", "contentId"],
    foreignKeys = [
        ForeignKey(entity = CalendarEventHeader::class, parentColumns = ["calendarEventId"], childColumns = ["calendarEventId"]),
        ForeignKey(entity = ContentObject::class, parentColumns = ["contentId"], childColumns = ["contentId"])
    ],
    indices = [Index(value = ["contentId", "calendarEventId"], name = "calendarEventContentCrossRefIndex")]
)
data class CalendarEventContentCrossReference(
    val calendarEventId: Long,
    val contentId: Long
)
