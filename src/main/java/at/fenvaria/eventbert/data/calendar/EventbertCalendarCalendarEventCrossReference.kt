/*
 * Pairs calendars with their events; the key keeps each pair once, and the reversed index serves
 * lookups by event.
 */
package at.fenvaria.eventbert.data.calendar

import androidx.room.Entity
import androidx.room.Index

@Entity(
    primaryKeys = ["calendarId", "calendarEventId"],
    indices = [Index(value = ["calendarEventId", "calendarId"], name = "eventbertCalendarCalendarEventCrossRefIndex")]
)
data class EventbertCalendarCalendarEventCrossReference(
    val calendarId: Long,
    val calendarEventId: Long
)
