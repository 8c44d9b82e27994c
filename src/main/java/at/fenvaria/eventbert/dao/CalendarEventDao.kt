/*
 * Room access to calendar events: headers and content links are inserted separately, replacing
 * same-key rows. A by-id lookup loads a header with its related rows, either directly or from a
 * worker thread.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.CalendarEventContentCrossReference
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class CalendarEventDao {
    @Transaction
    @Query("SELECT * FROM calendarevent_header WHERE calendarEventId = :id")
    abstract fun getCalendarEventById(id: Long): CalendarEvent?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(calendarEventHeader: CalendarEventHeader)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(calendarEventContentCrossReference: CalendarEventContentCrossReference)

    /**
     * Blocks until the query has run on a worker thread. Returns null when no event has this id.
     */
    fun getCalendarEventByIdAsync(id: Long): CalendarEvent? {
        var calendarEvent: CalendarEvent? = null
        CountDownLatch(1).apply {
            // Room rejects main-thread queries by default; here the caller waits instead.
            thread {
                try {
                    calendarEvent = getCalendarEventById(id)
                } finally {
                    // This is in finally so that a throwing query still releases await; the result
                    // then stays null, the same as for a missing id.
                    countDown()
                }
            }
            await()
        }
        return calendarEvent
    }
}
