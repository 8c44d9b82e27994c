/*
 * Keeps one shared AppDatabase in a companion object and offers read helpers that assemble objects
 * spread over several tables. createDB builds the instance, and getDB or DB returns it but throws
 * if it was never built, so almost every helper first builds it when missing. Some helpers run
 * their queries on a new thread and block the caller on a CountDownLatch until that thread ends,
 * so they still return their result directly. Others query on the caller's own thread. Related
 * rows are joined in code: the helpers first read the linked ids, then load each row by id and
 * skip rows flagged deleted, which gives agenda items their rooms, calendars their events and
 * timeline postings their reactions.
 */
package at.fenvaria.eventbert.database

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.room.Room
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoom
import at.fenvaria.eventbert.data.calendar.CalendarEvent
import at.fenvaria.eventbert.data.calendar.EventbertCalendar
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.data.timeline.Timeline
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class DatabaseHandler {
    companion object {
        /**
         * Null until createDB runs; dbExists only tests this field.
         */
        private var database: AppDatabase? = null
        /**
         * Used as AppDatabase's version. Raising it makes the next open wipe existing data,
         * because createDB sets a destructive fallback and registers no migrations.
         */
        const val db_version = 41

        /**
         * The database file name; a different name opens a separate, empty database.
         */
        val db_name = "eventbert_db"
        val ISO_8601_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssZ"

        /**
         * Always replaces the current instance, even if one exists. Room opens the file lazily on
         * the first query, so schema or migration problems show up there, for example in
         * checkDBIntegrity, not in this call.
         */
        fun createDB(context: Context) {
            try {
                Log.d(
                    javaClass.simpleName,
                    "Creating DB with version: $db_version"
                )

                // The final fallbackToDestructiveMigration() makes any upgrade without a Migration
                // drop and recreate all tables. Versions 1 to 33 are also named one by one.
                database = Room.databaseBuilder(
                    context, AppDatabase::class.java, db_name
                ).fallbackToDestructiveMigrationFrom(1)
                    .fallbackToDestructiveMigrationFrom(2)
                    .fallbackToDestructiveMigrationFrom(3)
                    .fallbackToDestructiveMigrationFrom(4)
                    .fallbackToDestructiveMigrationFrom(5)
                    .fallbackToDestructiveMigrationFrom(6)
                    .fallbackToDestructiveMigrationFrom(7)
                    .fallbackToDestructiveMigrationFrom(8)
                    .fallbackToDestructiveMigrationFrom(9)
                    .fallbackToDestructiveMigrationFrom(10)
                    .fallbackToDestructiveMigrationFrom(11)
                    .fallbackToDestructiveMigrationFrom(12)
                    .fallbackToDestructiveMigrationFrom(13)
                    .fallbackToDestructiveMigrationFrom(14)
                    .fallbackToDestructiveMigrationFrom(15)
                    .fallbackToDestructiveMigrationFrom(16)
                    .fallbackToDestructiveMigrationFrom(17)
                    .fallbackToDestructiveMigrationFrom(18)
                    .fallbackToDestructiveMigrationFrom(19)
                    .fallbackToDestructiveMigrationFrom(20)
                    .fallbackToDestructiveMigrationFrom(21)
                    .fallbackToDestructiveMigrationFrom(22)
                    .fallbackToDestructiveMigrationFrom(23)
                    .fallbackToDestructiveMigrationFrom(24)
                    .fallbackToDestructiveMigrationFrom(25)
                    .fallbackToDestructiveMigrationFrom(26)
                    .fallbackToDestructiveMigrationFrom(27)
                    .fallbackToDestructiveMigrationFrom(28)
                    .fallbackToDestructiveMigrationFrom(29)
                    .fallbackToDestructiveMigrationFrom(30)
                    .fallbackToDestructiveMigrationFrom(31)
                    .fallbackToDestructiveMigrationFrom(32)
                    .fallbackToDestructiveMigrationFrom(33)
                    .fallbackToDestructiveMigration().build()
            } catch (e: Exception) {
                // The exception is rethrown so the caller still fails. Because the assignment
                // never happened, database keeps its previous value.
                e.printStackTrace()
                throw e
            }
        }

        /**
         * The !! throws NullPointerException when createDB has not run; it is printed and
         * rethrown, so callers never receive null.
         */
        fun getDB(): AppDatabase =
            try {
                database!!
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }

        /**
         * Property form of getDB() for callers that read DatabaseHandler.DB.
         */
        val DB: AppDatabase
            /**
             * The JvmName is needed because this getter would otherwise compile to getDB() and
             * clash with the function above.
             */
            @JvmName("getDBProperty") get() = getDB()

        fun dbExists(): Boolean {
            return database != null
        }

        fun createDBIfNecessary(context: Context) {
            if (dbExists()) return
            createDB(context)
        }

        /**
         * Builds the database if needed, then runs Room's clearAllTables on a worker thread,
         * because Room refuses that call on the main thread. countDown sits in finally so await
         * returns even when clearing throws; that exception is not passed back to this caller.
         */
        fun clearAllTables(context: Context) {
            val lock = CountDownLatch(1)
            if (!dbExists())
                createDB(context)
            thread {
                try {
                    getDB().clearAllTables()
                } finally {
                    lock.countDown()
                }
            }
            lock.await()
        }

        /**
         * Runs one sample read on a worker thread and waits for it for up to 1000 ms. It throws
         * the read's exception, or a timeout exception when the read is still running after that
         * time. Because Room opens lazily, this first read is where an unreadable or mismatched
         * database file shows up.
         */
        @Throws(InterruptedException::class)
        fun checkDBIntegrity()
        {
            val lock = CountDownLatch(1)
            var exception: Exception? = null
            val mainHandler = Handler(Looper.getMainLooper());
            var completed = false;
            val t = object : Thread() {
                override fun run() {
                    try {
                        getDB().stylingDao().getAllStylings() // getting stylings is just a test
                        // Set before countDown so the delayed timeout check sees success and does
                        // not overwrite exception.
                        completed = true; // done, no need to call expire any more
                        lock.countDown()
                    } catch (ex: Exception) {
                        exception = ex
                        lock.countDown()
                    }
                }
            }

            // launch the check
            t.start()
            val timeout = 1_000; //in ms

            // The check runs on the main looper. A second countDown on a latch that is already at
            // zero does nothing, so a late failure after the timeout cannot release the waiter
            // twice.
            mainHandler.postDelayed({
                if (t.isAlive&&!completed) {
                    t.interrupt()
                    exception = Exception("database integrity check timeout >" + timeout + " ms")
                    lock.countDown()
                }
            }, timeout.toLong())

            lock.await();
            // The !! is needed because exception is a captured var that Kotlin cannot smart-cast.
            if (exception != null) throw exception!!
        }

        /**
         * Returns the first styling row, or null when the table is empty or the read throws; in
         * both cases the caller sees null.
         */
        fun getStylingObject(context: Context): Styling? {
            val lock = CountDownLatch(1)
            if (!dbExists())
                createDB(context)
            var styling: Styling? = null
            thread {
                try {
                    styling = getDB().stylingDao().getAllStylings().firstOrNull()
                } finally {
                    lock.countDown()
                }
            }
            lock.await()
            return styling
        }

        /**
         * Loads the agenda items running at date, then each item's room ids, then each room one by
         * one, keeping only rooms not flagged deleted. With 3 items of 2 rooms each, that is 1 + 3
         * + 6 = 10 queries on the worker thread. If the first query throws, the caller gets the
         * empty list.
         */
        fun getCurrentAgendaItemsWithRooms(
            date: Calendar,
            context: Context
        ): List<AgendaItem> {
            val lock = CountDownLatch(1)
            var items: List<AgendaItem> = ArrayList()
            if (!dbExists())
                createDB(context)
            thread {
                try {
                    items = getDB().agendaItemDao().getAgendaItemsCurrentlyRunning(date)
                    for (item in items) {
                        val roomIds =
                            getDB().roomDao().getRoomIdsForAgendaItem(item.agendaItemHeader.id)
                        val roomsForItem = ArrayList<AgendaItemRoom>()
                        for (roomId in roomIds) {
                            val room = getDB().roomDao().getRoomByIdAsync(roomId)
                            if (!room.agendaItemRoomHeader.deleted) {
                                roomsForItem.add(room)
                            }
                        }
                        item.rooms = roomsForItem
                    }
                } finally {
                    lock.countDown()
                }
            }
            lock.await()
            return items
        }

        /**
         * Same room loading and deleted-room filtering as getCurrentAgendaItemsWithRooms, but over
         * all items, so changes to that logic belong in both places.
         */
        fun getAllAgendaItemsWithRooms(context: Context): List<AgendaItem> {
            val lock = CountDownLatch(1)
            var items: List<AgendaItem> = ArrayList<AgendaItem>()
            if (!dbExists())
                createDB(context)
            thread {
                try {
                    items = getDB().agendaItemDao().getAllAgendaItems()
                    for (item in items) {
                        val roomIds =
                            getDB().roomDao().getRoomIdsForAgendaItem(item.agendaItemHeader.id)
                        val roomsForItem = ArrayList<AgendaItemRoom>()
                        for (roomId in roomIds) {
                            val room = getDB().roomDao().getRoomByIdAsync(roomId)
                            if (!room.agendaItemRoomHeader.deleted) {
                                roomsForItem.add(room)
                            }
                        }
                        item.rooms = roomsForItem
                    }
                } finally {
                    lock.countDown()
                }
            }
            lock.await()
            return items
        }

        /**
         * Runs on the caller's thread without a worker. Any exception from the item lookup is
         * treated as "not found" and returns null.
         */
        fun getAgendaItemWithRoomsById(id: Long, context: Context): AgendaItem? {
            if (!dbExists())
                createDB(context)
            val item =
                try {
                    getDB().agendaItemDao().getAgendaItemByIdAsync(id)
                } catch (e: Exception) {
                    Log.d(
                        javaClass.simpleName,
                        "Referenced Agenda item was not found in database"
                    )
                    e.printStackTrace()
                    return null
                }
            val roomIds =
                getDB().roomDao().getRoomIdsForAgendaItemAsync(id)
            val roomsForItem = ArrayList<AgendaItemRoom>()
            // Null room ids leave item.rooms as loaded; an empty id list sets it to an empty list.
            if (roomIds != null) {
                roomIds.forEach {
                    val room = getDB().roomDao().getRoomByIdAsync(it)
                    if (!room.agendaItemRoomHeader.deleted) {
                        roomsForItem.add(room)
                    }
                }
                item.rooms = roomsForItem
            }
            return item
        }

        /**
         * Runs on the caller's thread. It returns null for an unknown id, otherwise the calendar
         * with its non-null, non-deleted events; the timings are only logged.
         */
        fun getCalendarWithEventsById(id: Long, context: Context): EventbertCalendar? {
            if (!dbExists())
                createDB(context)

            val start = System.currentTimeMillis()

            val calendar: EventbertCalendar? = getDB().calendarDao().getCalendarByIdAsync(id)
            if (calendar == null) {
                return null
            }
            val elapsedTimeGetCalendar = System.currentTimeMillis() - start
            Log.d(javaClass.simpleName, "elapsedTimeGetCalendar: $elapsedTimeGetCalendar")

            val eventIds = getDB().calendarDao().getCalendarEventIdsForCalendarItemAsync(id)

            val calendarEventsForCalendar = ArrayList<CalendarEvent>()

            val startEvents = System.currentTimeMillis()

            if (eventIds != null) {
                eventIds.forEach {
                    val event = getDB().calendarEventDao().getCalendarEventByIdAsync(it)
                    if (event != null && !event.calendarEventHeader.deleted) {
                        calendarEventsForCalendar.add(event)
                    }
                }
                calendar.calendarEvents = calendarEventsForCalendar
            }

            val elapsedTimeGetEvents = System.currentTimeMillis() - startEvents
            Log.d(javaClass.simpleName, "elapsedTimeGetEvents: $elapsedTimeGetEvents")

            return calendar
        }

        /**
         * The DAO already leaves out deleted calendars, and events are filtered for null and
         * deleted as in getCalendarWithEventsById.
         */
        fun getAllCalendarWithEvents(context: Context): ArrayList<EventbertCalendar> {
            if (!dbExists())
                createDB(context)

            val allCalendar = ArrayList<EventbertCalendar>()

            val start = System.currentTimeMillis()

            val calendarItems: List<EventbertCalendar> =
                getDB().calendarDao().getAllNonDeletedCalendar()

            calendarItems.forEach {
                val eventIds = getDB().calendarDao().getCalendarEventIdsForCalendarItemAsync(
                    it.calendarHeader.id
                )

                val calendarEventsForCalendar = ArrayList<CalendarEvent>()

                // Unlike the single-calendar method, an empty id list leaves calendarEvents as
                // loaded instead of setting it to an empty list.
                if (!eventIds.isNullOrEmpty()) {
                    eventIds.forEach { id ->
                        val event = getDB().calendarEventDao().getCalendarEventByIdAsync(id)
                        if (event != null && !event.calendarEventHeader.deleted) {
                            calendarEventsForCalendar.add(event)
                        }
                    }
                    it.calendarEvents = calendarEventsForCalendar
                }
            }

            val elapsedTimeGetAllCalendars = System.currentTimeMillis() - start
            Log.d(
                javaClass.simpleName,
                "elapsedTimeGetAllCalendars: $elapsedTimeGetAllCalendars"
            )

            allCalendar.addAll(calendarItems)

            return allCalendar
        }

        /**
         * Returns the DAO result unchanged, or the empty list if the query throws on the worker
         * thread.
         */
        fun getCompleteMenuItems(context: Context): List<MenuItem> {
            val lock = CountDownLatch(1)
            var menuItems: List<MenuItem> = ArrayList<MenuItem>()
            if (!dbExists())
                createDB(context)
            thread {
                try {
                    menuItems = getDB().menuItemDao().getAllMenuItems()
                } finally {
                    lock.countDown()
                }
            }
            lock.await()
            return menuItems
        }

        /**
         * Builds the database if needed, then delegates to the overload below.
         */
        fun getTimelineWithReactions(timelineId: Long, context: Context): Timeline? {
            createDBIfNecessary(context)
            return getTimelineWithReactions(timelineId);
        }

        /**
         * Runs on the caller's thread and gives each posting its reactions with one query per
         * posting. An empty reaction list leaves posting.reactions as loaded.
         */
        fun getTimelineWithReactions(timelineId: Long): Timeline? {
            val timeline: Timeline? = getDB().timelineDao().getTimelineByIdAsync(timelineId)

            // When the timeline is null, timeline?.postings is null, the check is true and the
            // loop is skipped, so null is returned.
            if (!timeline?.postings.isNullOrEmpty()) {
                timeline?.postings!!.forEach { posting ->
                    val reactions = getDB().timelineReactionDao()
                        .getReactionsForPostingAsync(posting.id)
                    if (reactions.isNotEmpty()) posting.reactions = reactions
                }
            }

            return timeline
        }
    }
}
