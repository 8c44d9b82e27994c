/*
 * Tests the Room database behind DatabaseHandler directly, without the backend. Before each test
 * the database is created and all its tables cleared; rows are then inserted through the DAOs and
 * read back through DatabaseHandler's composed queries or DAO methods. DAO methods without the
 * Async suffix and the composed by-id lookups run inside bg on a worker thread, while the Async
 * ones are called straight from the test thread. Most tests put a row flagged deleted next to live
 * rows, to show which reads filter it out and which count it.
 */
package at.fenvaria.eventbert.database

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.StandInEvent.Companion.waitFor
import at.fenvaria.eventbert.data.Challenge
import at.fenvaria.eventbert.data.Choice
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.EventApp
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItemContentCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomBeaconRegionCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomCrossReference
import at.fenvaria.eventbert.data.agendaitem.AgendaItemRoomHeader
import at.fenvaria.eventbert.data.agendaitem.AgendaItemType
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteCrossReference
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.data.agendaitem.RoomBeaconRegion
import at.fenvaria.eventbert.data.beacon.LoggedBeacon
import at.fenvaria.eventbert.data.blog.BlogContentCrossReference
import at.fenvaria.eventbert.data.blog.BlogHeader
import at.fenvaria.eventbert.data.calendar.CalendarEventHeader
import at.fenvaria.eventbert.data.calendar.EventbertCalendarCalendarEventCrossReference
import at.fenvaria.eventbert.data.calendar.EventbertCalendarHeader
import at.fenvaria.eventbert.data.collection.CollectionHeader
import at.fenvaria.eventbert.data.collection.CollectionQuizCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemBlogCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemHeader
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import at.fenvaria.eventbert.data.timeline.Author
import at.fenvaria.eventbert.data.timeline.TimelineHeader
import at.fenvaria.eventbert.data.timeline.TimelinePosting
import at.fenvaria.eventbert.data.timeline.TimelinePostingCrossReference
import at.fenvaria.eventbert.data.timeline.TimelineReaction
import at.fenvaria.eventbert.util.notification.NotificationType
import java.util.Calendar
import java.util.Date
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHandlerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads the DB instance that openDatabase has just created for the
     * current test.
     */
    private val db get() = DatabaseHandler.DB

    /** Room refuses queries on the main thread, which is the test thread here. */
    private fun <T> bg(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }

    /**
     * The default publish date lies in the past, which blogWithContent relies on for
     * isContentPublished; deleted is the last constructor argument.
     */
    private fun content(id: Long, deleted: Boolean = false, publish: String? = "2020-01-01T10:00:00+0100") =
        ContentObject(id, "Content $id", "content/$id", null, publish, null, "default", "html", null, deleted)

    /**
     * Wraps epoch milliseconds in a Calendar, the type AgendaItemHeader stores for start and end.
     */
    private fun calendarAt(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }

    /**
     * Builds an agenda item from millisecond times, with a fixed type titled "Talks".
     */
    private fun agendaHeader(id: Long, start: Long, end: Long, deleted: Boolean = false) =
        AgendaItemHeader(id, "Talk $id", "Hall", calendarAt(start), calendarAt(end), 0x112233,
            AgendaItemType(1, "Talks", 0x445566, null), null, deleted, id)

    @Before
    fun openDatabase() {
        // clearAllTables after createDB empties whatever an earlier test left in the database.
        DatabaseHandler.createDB(context)
        DatabaseHandler.clearAllTables(context)
    }

    @Test
    fun opensThroughTheCheckedInImplAndPassesItsSchemaCheck() {
        // The generated implementation class must be the one in use, and its schema must pass
        // DatabaseHandler's integrity check.
        assertEquals("AppDatabase_Impl", db.javaClass.simpleName)
        DatabaseHandler.checkDBIntegrity()
        val tables = bg {
            // Reads the table names straight from sqlite_master on the worker thread.
            db.openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE type = 'table'").use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }
        assertTrue(tables.containsAll(listOf("menuitem_header", "agendaitem_header", "logged_beacon", "challenge")))
        // Right after clearAllTables there is no styling, so getStylingObject returns null.
        assertNull(DatabaseHandler.getStylingObject(context))
    }

    /**
     * Two menu items at positions 2 and 1, so sorting by position gives item 11 first. Item 10 has
     * two contents, one of them deleted, plus a quiz and a collection. Item 11 has two blogs, one
     * deleted. Agenda item 30 is linked to neither menu item.
     */
    @Test
    fun menuItemsAndContent() {
        bg {
            db.contentObjectDao().insert(listOf(content(1), content(2, deleted = true)))
            db.quizDao().insert(Quiz(5, "Quiz", "text", null, 1, null, false))
            db.menuItemDao().insert(MenuItemHeader(10, "Info", "info", 2, "content", null, -1, null, false, null, null, null, false))
            db.menuItemDao().insert(MenuItemHeader(11, "Blog", "blog", 1, "blog", null, 7, null, false, null, null, null, true))
            db.menuItemDao().insert(MenuItemContentCrossReference(10, 1))
            db.menuItemDao().insert(MenuItemContentCrossReference(10, 2))
            db.menuItemDao().insert(MenuItemQuizCrossReference(10, 5))
            db.collectionDao().insert(CollectionHeader(3, "Collection", "collection/3", required_content_collections = arrayListOf(1L, 2L)))
            db.collectionDao().insert(CollectionQuizCrossReference(3, 5))
            db.menuItemDao().insert(MenuItemCollectionCrossReference(10, 3))
            db.blogDao().insert(BlogHeader(20, "News", null, false))
            db.blogDao().insert(BlogHeader(21, "Old news", null, true))
            db.menuItemDao().insert(MenuItemBlogCrossReference(11, 20))
            db.menuItemDao().insert(MenuItemBlogCrossReference(11, 21))
            db.agendaItemDao().insert(agendaHeader(30, 1000, 2000))
        }
        val items = DatabaseHandler.getCompleteMenuItems(context).sortedBy { it.menuItemHeader.position }
        assertEquals(listOf(11L, 10L), items.map { it.menuItemHeader.id })
        val blogItem = items[0]
        // Both blog ids are listed; only the count below skips the deleted blog 21.
        assertEquals(listOf(20L, 21L), blogItem.blog!!.sorted())
        assertEquals(1, blogItem.numberOfUndeletedBlog)
        // Item 11 reports one undeleted agenda item although no cross reference ties agenda item
        // 30 to it.
        assertEquals(1, blogItem.numberOfUndeletedAgendaItems)
        assertTrue(blogItem.hasTimelineItem())
        // Read through the DAO rather than getCompleteMenuItems; the deleted content 2 is still in
        // the list, and only numberOfUndeletedContents excludes it.
        val contentItem = db.menuItemDao().getAllMenuItemsAsync().first { it.menuItemHeader.id == 10L }
        assertEquals(2, contentItem.content!!.size)
        assertEquals(1, contentItem.numberOfUndeletedContents)
        assertEquals(1, contentItem.numberOfUndeletedQuiz)
        assertEquals(1, contentItem.numberOfUndeletedCollections)
        assertEquals(5L, contentItem.collection!![0].quiz!!.id)
        // The collection's list of required ids comes back from storage unchanged.
        assertEquals(arrayListOf(1L, 2L), contentItem.collection!![0].collectionHeader.required_content_collections)
        assertFalse(contentItem.hasTimelineItem())
        assertEquals("Content 1", db.contentObjectDao().getContentByIdAsync(1)!!.title)
        // An id with no row yields null rather than an exception.
        assertNull(db.contentObjectDao().getContentByIdAsync(99))
    }

    /**
     * Item 1 runs from a minute ago to a minute ahead, item 2 starts in an hour, and item 3 runs
     * now but is deleted. Room 8 is deleted and linked to item 1 beside room 7, so item 1's rooms
     * list only room 7.
     */
    @Test
    fun agendaItemsRoomsAndFavorites() {
        val now = System.currentTimeMillis()
        bg {
            db.agendaItemDao().insert(agendaHeader(1, now - 60_000, now + 60_000), listOf(content(100)))
            db.agendaItemDao().insert(AgendaItemContentCrossReference(1, 100))
            db.agendaItemDao().insert(agendaHeader(2, now + 3_600_000, now + 7_200_000))
            db.agendaItemDao().insert(agendaHeader(3, now - 60_000, now + 60_000, deleted = true))
            db.roomDao().insert(AgendaItemRoomHeader(7, "Room 7", "plan.png", null, null, null, false),
                listOf(RoomBeaconRegion(7, 70, "UUID-1", 1, 2, "near", "a", "b", false)))
            db.roomDao().insert(AgendaItemRoomBeaconRegionCrossReference(7, 70))
            db.roomDao().insert(AgendaItemRoomHeader(8, "Gone", null, null, null, null, true))
            db.agendaItemDao().insert(AgendaItemRoomCrossReference(1, 7))
            db.agendaItemDao().insert(AgendaItemRoomCrossReference(1, 8))
        }
        // Only item 1 is both running at the current time and not deleted.
        val running = DatabaseHandler.getCurrentAgendaItemsWithRooms(Calendar.getInstance(), context)
        assertEquals(listOf(1L), running.map { it.agendaItemHeader.id })
        assertEquals(listOf("Room 7"), running[0].rooms!!.map { it.agendaItemRoomHeader.title })
        assertEquals(listOf(100L), running[0].content!!.map { it.id })
        // sorted() uses the items' own ordering: 1 and 3 share a start time and 2 starts an hour
        // later, giving 1, 3, 2. The deleted item 3 is included here.
        val all = DatabaseHandler.getAllAgendaItemsWithRooms(context).sorted()
        assertEquals(listOf(1L, 3L, 2L), all.map { it.agendaItemHeader.id })
        // The start time comes back to the exact millisecond.
        assertEquals(now - 60_000, all[0].agendaItemHeader.startTime.timeInMillis)
        assertEquals("Talks", all[0].agendaItemHeader.type.title)
        // The by-id lookup blocks, so it runs in bg; room 8 is left out here too, giving one room.
        val byId = bg { DatabaseHandler.getAgendaItemWithRoomsById(1, context) }!!
        assertEquals(1, byId.rooms!!.size)
        assertNull(bg { DatabaseHandler.getAgendaItemWithRoomsById(99, context) })
        val rooms = db.roomDao().getAllNonDeletedRoomsAsync()
        assertEquals(listOf("UUID-1"), rooms.single().beacons!!.map { it.uuid })
        // The flow's first emission also leaves out the deleted item 3.
        val flowItems = runBlocking { db.agendaItemDao().getAllNonDeletedAgendaItemsAsFlow().first() }
        assertEquals(setOf(1L, 2L), flowItems.map { it.agendaItemHeader.id }.toSet())

        // The favourite's cross reference to agenda item 1 and content 100 makes the read return
        // both the content and the agenda header.
        db.favoriteDao().insertFavoriteAsync(FavoriteHeader(0, 1, 100, "Room 7"))
        db.favoriteDao().insertFavoriteReference(FavoriteCrossReference(1, 100))
        val favorites = db.favoriteDao().getFavoritesAsync()
        assertEquals(1, favorites.size)
        assertEquals(100L, favorites[0].content!!.id)
        assertEquals("Talk 1", favorites[0].agendaItemHeader!!.name)
        assertEquals(1, runBlocking { db.favoriteDao().getFavoritesFlow().first() }.size)
        assertNotNull(db.favoriteDao().getFavoriteByIdsAsync(1, 100))
        db.favoriteDao().deleteFavoriteAsync(favorites[0])
        assertTrue(db.favoriteDao().getFavoritesAsync().isEmpty())

        // A favourite whose content and agenda item are not loaded goes as well, header and reference.
        db.favoriteDao().insertFavoriteReference(FavoriteCrossReference(1, 100))
        db.favoriteDao().insertFavoriteAsync(FavoriteHeader(0, 1, 100, "Room 7"))
        // A Favorite built from the header alone, with neither content nor agenda item loaded.
        val headerOnly = Favorite(db.favoriteDao().getFavoritesAsync().single().favoriteHeader)
        // The delete runs on its own thread with a 10 s limit, so a delete that never returns
        // fails on isAlive instead of hanging the test.
        val deleting = thread { db.favoriteDao().deleteFavoriteAsync(headerOnly) }
        deleting.join(10_000)
        assertFalse(deleting.isAlive)
        assertTrue(db.favoriteDao().getFavoritesAsync().isEmpty())
        // The cross-reference table is queried directly to show that the reference row was removed
        // as well.
        assertEquals(0, bg { db.openHelper.readableDatabase.query("SELECT * FROM favorite_cross_reference").use { it.count } })
    }

    @Test
    fun stylingAndNotifications() {
        // The EventApp stored inside the styling carries beacon_tracking_frequency 5, which must
        // survive the round trip.
        val eventApp = EventApp(4, null, "feedback@example.org", "https://example.org/privacy", "App", null, null,
            null, false, "(c)", 5, 10, 3, "2020-01-01", "2030-01-01")
        bg {
            db.stylingDao().insert(Styling(1, "Style", "#000000", "#ffffff", "#111111", 18, "#222222", "#333333",
                "#444444", "#555555", 12, "#666666", 14, 60, null, null, "#777777", true, null, null, null,
                false, null, eventApp))
        }
        val styling = DatabaseHandler.getStylingObject(context)!!
        assertEquals(true, styling.statusBarDarkMode)
        assertEquals("https://example.org/privacy", styling.eventApp!!.privacy_policy_url)
        assertEquals(5, db.stylingDao().getAllStylingsAsync().first().eventApp!!.beacon_tracking_frequency)

        val dao = DatabaseHandler.DB.notificationDao()
        // Both notifications are inserted with id 0, yet two rows come back with distinct ids; the
        // later deletion by stored[1].id depends on that.
        dao.insertAsync(Notification(0, Date(1000), "First", "one", "info_circle", null, null, NotificationType.PUSH))
        dao.insertAsync(Notification(0, Date(2000), "Second", "two", "info_circle", null, null, NotificationType.REMINDER_UPDATE))
        val stored = dao.getAllNotificationsAsync()
        assertEquals(2, stored.size)
        // The notifications' own ordering puts "Second" (date 2000) before "First" (date 1000).
        stored.sortDescending()
        assertEquals("Second", stored[0].title)
        assertEquals(NotificationType.REMINDER_UPDATE, stored[0].type)
        stored[0].isRead = true
        // Inserting with an existing id replaces the row: isRead is kept, and after one deletion
        // only "Second" remains, so no duplicate was added.
        dao.insertAsync(stored[0])
        assertTrue(dao.getAllNotificationsAsync().first { it.id == stored[0].id }.isRead)
        dao.deleteNotificationByIdAsync(stored[1].id)
        assertEquals(listOf("Second"), dao.getAllNotificationsAsync().map { it.title })
        dao.deleteAllNotificationsAsync()
        assertTrue(dao.getAllNotificationsAsync().isEmpty())
    }

    /**
     * The challenge and its choices are stored inside the quiz row and come back nested; an
     * unknown quiz id yields null.
     */
    @Test
    fun quizWithChallenges() {
        val challenge = Challenge(9, "Q1", "img", "choice", "ready", false, "text", "Which?", 3, 1, "yes", "no",
            emptyList(), emptyList(), listOf(Choice(1, "A", true, 9)), emptyList(), false, null, null, null, null)
        db.quizDao().insertAsync(Quiz(5, "Quiz", "text", null, 2, arrayListOf(challenge), false))
        db.quizDao().insertAsync(Quiz(6, "Gone", "text", null, 0, null, true))
        val quiz = db.quizDao().getQuizByIdAsync(5)!!
        assertEquals("Which?", quiz.challenges!![0].question)
        assertTrue(quiz.challenges!![0].choices[0].accepted)
        assertNull(db.quizDao().getQuizByIdAsync(99))
    }

    @Test
    fun calendarsWithEvents() {
        // Calendar 2 is deleted. Events 11 (live) and 12 (deleted) exist, while the reference to
        // 13 has no event row.
        db.calendarDao().insertAsync(EventbertCalendarHeader(1, "Cal", null, null, 1, false))
        db.calendarDao().insertAsync(EventbertCalendarHeader(2, "Old", null, null, 2, true))
        bg {
            db.calendarEventDao().insert(CalendarEventHeader(11, "Event", "2030-01-01T10:00:00+0100", null, false, false))
            db.calendarEventDao().insert(CalendarEventHeader(12, "Dropped", "2030-01-02T10:00:00+0100", null, true, true))
            listOf(11L, 12L, 13L).forEach { db.calendarDao().insert(EventbertCalendarCalendarEventCrossReference(1, it)) }
        }
        val calendar = DatabaseHandler.getCalendarWithEventsById(1, context)!!
        assertEquals("Cal", calendar.getCalendarHeader().title)
        // Only event 11 remains: 12 is dropped as deleted and 13 has no row.
        assertEquals(listOf(11L), calendar.calendarEvents!!.map { it.getCalendarEventHeader().id })
        assertNull(DatabaseHandler.getCalendarWithEventsById(5, context))
        val all = bg { DatabaseHandler.getAllCalendarWithEvents(context) }
        // getAllCalendarWithEvents blocks, so it runs in bg; the deleted calendar 2 is left out.
        assertEquals(listOf(1L), all.map { it.calendarHeader.id })
        assertEquals(listOf(1L), db.calendarDao().getNonDeletedCalendarIdsAsync())
    }

    @Test
    fun blogWithContent() {
        // Content 1 is inserted together with the blog header, content 2 separately; both cross
        // references are then added by hand.
        db.blogDao().insertAsync(BlogHeader(20, "News", null, false), listOf(content(1, publish = "2021-01-01T10:00:00+0100")))
        bg { db.contentObjectDao().insert(content(2, publish = "2022-01-01T10:00:00+0100")) }
        db.blogDao().insertBlogContentRelationAsync(BlogContentCrossReference(20, 1))
        db.blogDao().insertBlogContentRelationAsync(BlogContentCrossReference(20, 2))
        val blog = db.blogDao().getBlogByIdAsync(20)!!
        assertEquals(setOf(1L, 2L), blog.content!!.map { it.id }.toSet())
        // The latest article date is the later of the two publish strings, 2022 over 2021.
        assertEquals("2022-01-01T10:00:00+0100", blog.getLatestArticleDateString())
        assertTrue(blog.content!!.all { it.isContentPublished })
        assertNull(db.blogDao().getBlogByIdAsync(21))
        assertEquals(arrayListOf(20L), db.blogDao().getNonDeletedBlogIdsAsync())
    }

    @Test
    fun timelineWithReactions() {
        // The author is stored inside the posting, and reaction 1 points at posting 50 by id.
        val author = Author(3, "Ada", "L", "ada@example.org", null)
        bg {
            db.timelineDao().insert(TimelineHeader(7, "Wall", null, null))
            db.timelineReactionDao().insert(listOf(TimelineReaction(1, 50, 3, "like", false, null, null)))
        }
        db.timelinePostingDao().insertAsync(TimelinePosting(50, "Hello", null, null, false, null, null, author))
        db.timelineDao().insertTimelinePostingRelationAsync(TimelinePostingCrossReference(7, 50))
        val timeline = DatabaseHandler.getTimelineWithReactions(7, context)!!
        assertEquals("Ada", timeline.postings!!.single().author.first_name)
        assertEquals(listOf("like"), timeline.postings!!.single().reactions!!.map { it.type })
        // Called without a context; timeline 8 has no row, so the result is null.
        assertNull(DatabaseHandler.getTimelineWithReactions(8))
        assertEquals(listOf(7L), db.timelineDao().getNonDeletedTimelineIdsAsync())
    }

    @Test
    fun loggedBeacons() {
        val dao = db.loggedBeaconDao()
        // id null lets the database assign an id, which assertNotNull confirms below.
        dao.insertAsync(LoggedBeacon(null, "UUID-1", 1, 2, 1.5, "device", "2024-01-01T10:00:00+0100", "event"))
        dao.insertAsync(LoggedBeacon(null, "UUID-2", 1, 3, 2.5, "device", "2024-01-01T10:00:00+0100", "event"))
        val unsynced = dao.getAllNonSyncedLoggedBeaconsAsync()
        assertEquals(2, unsynced.size)
        assertNotNull(unsynced[0].id)
        // Marks one of the two as synced, so only UUID-2 is still unsynced.
        dao.markBeaconsAsSynced(arrayListOf(unsynced[0]))
        assertEquals(listOf("UUID-2"), dao.getAllNonSyncedLoggedBeaconsAsync().map { it.uuid })
        dao.deleteAllSyncedEntriesAsync()
        // The delete of synced rows completes asynchronously, so the total count is polled until
        // only the unsynced UUID-2 row is left; getAllLoggedBeacons blocks and runs in bg.
        waitFor("synced beacons deleted") { bg { dao.getAllLoggedBeacons() }.size == 1 }
    }
}
