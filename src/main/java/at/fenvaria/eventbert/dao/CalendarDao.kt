/*
 * Reads and writes calendars and their links to calendar events through Room. Each non-abstract
 * method runs one generated method on a new thread while the caller waits on a one-count latch.
 * The two list queries on the header table skip rows whose deleted column is nonzero. The by-id
 * lookup and the event-id query do not filter. Because the count-down sits in finally, the caller
 * is released even when the worker fails. The list wrappers then return an empty list, and the
 * event-id wrapper returns null.
 */
package at.fenvaria.eventbert.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@Dao
abstract class CalendarDao {

    @Query("SELECT * FROM eventbertcalendar_header WHERE deleted = 0")
    abstract fun getAllNonDeletedCalendar(): List<EventbertCalendar>

    /**
     * await throws InterruptedException if the caller is interrupted while waiting, and the worker
     * thread keeps running.
     */
    @Throws(InterruptedException::class)
    fun getAllNonDeletedCalendarAsync(): List<EventbertCalendar> {
        // The worker adds to this list in place. Opening the latch guarantees that the caller sees
        // those additions once await returns.
        val list = mutableListOf<EventbertCalendar>()
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                list.addAll(getAllNonDeletedCalendar())
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Query("SELECT calendarId FROM eventbertcalendar_header WHERE deleted = 0")
    abstract fun getNonDeletedCalendarIds(): List<Long>

    fun getNonDeletedCalendarIdsAsync(): List<Long> {
        val countDownLatch = CountDownLatch(1)
        // The worker swaps in Room's list. The caller gets that list on success and this empty one
        // on failure.
        var list: List<Long> = mutableListOf()
        thread {
            try {
                list = getNonDeletedCalendarIds()
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }

    @Query("SELECT * FROM eventbertcalendar_header WHERE calendarId = :id")
    abstract fun getCalendarById(id: Long): EventbertCalendar

    /**
     * The value is assigned before the latch opens, so after await it holds whatever the query
     * returned: null when no calendar has this id or the query threw.
     */
    fun getCalendarByIdAsync(id: Long): EventbertCalendar? {
        val countDownLatch = CountDownLatch(1)
        var eventbertCalendar: EventbertCalendar? = null
        thread {
            try {
                eventbertCalendar = getCalendarById(id)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return eventbertCalendar
    }

    /**
     * REPLACE overwrites an existing calendar header with the same key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(eventbertCalendarHeader: EventbertCalendarHeader)

    fun insertAsync(eventbertCalendarHeader: EventbertCalendarHeader) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                insert(eventbertCalendarHeader)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(eventbertCalendarCalendarEventCrossReference: EventbertCalendarCalendarEventCrossReference)

    fun insertEventbertCalendarCalendarEventRelation(eventbertCalendarCalendarEventCrossReference: EventbertCalendarCalendarEventCrossReference) {
        val countDownLatch = CountDownLatch(1)
        thread {
            try {
                insert(eventbertCalendarCalendarEventCrossReference)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
    }

    @Query("SELECT calendarEventId FROM EventbertCalendarCalendarEventCrossReference WHERE calendarId = :id")
    abstract fun getCalendarEventIdsForCalendarItem(id: Long): List<Long>

    /**
     * This separates failure from absence. A calendar with no linked events gives an empty list,
     * while a query that throws leaves null.
     */
    fun getCalendarEventIdsForCalendarItemAsync(id: Long): List<Long>? {
        val countDownLatch = CountDownLatch(1)
        var list: List<Long>? = null
        thread {
            try {
                list = getCalendarEventIdsForCalendarItem(id)
            } finally {
                countDownLatch.countDown()
            }
        }
        countDownLatch.await()
        return list
    }


}
