/*
 * Drives MyFirebaseMessagingService under Robolectric by calling onMessageReceived with hand-built
 * RemoteMessage data maps, then checks what each command leaves behind: inbox rows, posted
 * notifications, sync flags, database content synced from a StandInEvent backend, and an HTTP
 * call. Every push runs on its own thread and is joined, so the work done inside onMessageReceived
 * has finished before the next line. Anything handed to the main looper still needs
 * ShadowLooper.idleMainLooper, and asynchronous syncs are polled with waitFor. Before each test,
 * setUp reads the flavor build config and marks the app as in the foreground. Tests that create a
 * StandInEvent stop it in finally, so stop() runs even when an assertion or waitFor fails.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.StandInEvent.Companion.waitFor
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncManager.SyncTypes
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.notification.NotificationType
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Push messages handed to the service as the host would; the push server can't be had.
 */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    /**
     * prefs is the default SharedPreferences the service writes, so tests can read its keys
     * (FCM_TOKEN) or remove them ("refreshBlog_1").
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Built through Robolectric so onCreate has run. JUnit creates a new test instance per test
     * method, so each test gets its own service.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /** Delivered on a worker thread, as the host delivers it. */
    private fun push(vararg data: Pair<String, String>) =
        thread { service.onMessageReceived(RemoteMessage.Builder("demo@fcm.googleapis.com").setData(mapOf(*data)).build()) }.join()

    /**
     * Foreground is the default, so refresh commands sync right away; the background test switches
     * this and switches it back.
     */
    @Before
    fun setUp() {
        ConfigUtils.readFlavorBuildConfig(context)
        MyApplication.setAppInBackground(false)
    }

    @Test
    fun notifyIsStoredInTheInboxAndPostedWithItsLink() {
        // The database and the notification channel must exist before the first push, because the
        // service stores the message and posts it on that channel.
        DatabaseHandler.createDB(context)
        MyFirebaseMessagingService.setupNotificationChannel(context)
        // Counts MESSAGE_RECEIVED_UPDATE local broadcasts; exactly one is expected after the first
        // notify.
        var updates = 0
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates++ }
        }, IntentFilter(MyFirebaseMessagingService.MESSAGE_RECEIVED_UPDATE))
        val link = "https://events.example/event.demo/content/30/"

        push("command" to "notify", "title" to "Doors open", "body" to "Doors open at 8", "contentURL" to link)
        // LocalBroadcastManager delivers through a main-thread handler, so the looper is idled
        // before updates is checked.
        ShadowLooper.idleMainLooper()

        // single() fails on zero rows or on duplicates. title, body and contentURL arrive as
        // title, description and buttonLink.
        val row = DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().single()
        assertEquals(listOf("Doors open", "Doors open at 8", link), listOf(row.title, row.description, row.buttonLink))
        assertEquals(NotificationType.PUSH, row.type)
        assertTrue(SyncManager.checkForUnreadNotifications(context))
        assertEquals(1, updates)
        // The posted notification uses id 1. Its content intent carries NOTIFICATION_ACTION, with
        // the link as the "url" extra.
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val posted = notifications.getNotification(1)
        assertEquals("Doors open", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(listOf(MyFirebaseMessagingService.NOTIFICATION_ACTION, link), listOf(tap.action, tap.getStringExtra("url")))

        // the next message replaces the shown one, and tapping it opens its own link
        val nextLink = "https://events.example/event.demo/content/31/"
        // The new post reuses id 1, so getNotification(1) now holds it. The assertion runs without
        // idling the looper, so posting happens within onMessageReceived.
        push("command" to "notify", "title" to "News", "body" to "Read the news", "contentURL" to nextLink)
        assertEquals(nextLink, shadowOf(notifications.getNotification(1).contentIntent).savedIntent.getStringExtra("url"))

        // cancelAll makes the emptiness check below meaningful. With pref_notifications_active
        // false, the third message is still stored (3 rows in total) but nothing is shown.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        prefs.edit().putBoolean(context.getString(R.string.pref_notifications_active), false).apply()
        push("command" to "notify", "title" to "Lunch", "body" to "Lunch in the garden")
        assertEquals(3, DatabaseHandler.getDB().notificationDao().getAllNotificationsAsync().size)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun refreshCommandsInTheBackgroundOnlyFlagTheirSyncs() {
        // In the background, each refresh command only raises a flag for a later sync instead of
        // syncing now.
        MyApplication.setAppInBackground(true)
        push("command" to "refreshAgenda")
        push("command" to "refreshMapViewItems")
        push("command" to "refreshCalendar", "calendarId" to "1")
        push("command" to "refreshBlog", "blogId" to "1")
        push("command" to "refreshTimeline", "timelineId" to "1")
        push("command" to "refreshAllData")

        assertTrue(SyncFlagManager.getShouldDoSyncFlag(SyncTypes.AGENDA_ITEMS, context))
        assertTrue(SyncFlagManager.getShouldDoSyncFlag(SyncTypes.MAP_VIEW_ITEMS, context))
        // Flag names join a type to the id from the message: calendarId "1" gives CALENDAR_1,
        // blogId gives BLOG_ITEM_1, timelineId gives TIME_LINE_1.
        assertTrue(listOf("CALENDAR_1", "BLOG_ITEM_1", "TIME_LINE_1").all { SyncFlagManager.isFlagSet(it, context) })
        assertTrue(SyncFlagManager.getShouldDoFullSyncFlag(context))

        // a repeat within 10 s is ignored
        SyncFlagManager.clearShouldDoSyncFlag(SyncTypes.MAP_VIEW_ITEMS, context)
        push("command" to "refreshMapViewItems")
        // The flag was just cleared, so it stays false only because the second refreshMapViewItems
        // arrived within the repeat window.
        assertFalse(SyncFlagManager.getShouldDoSyncFlag(SyncTypes.MAP_VIEW_ITEMS, context))
        // Restores the foreground mark; setUp would also reset it before the next test.
        MyApplication.setAppInBackground(false)
    }

    @Test
    fun refreshAllDataReceivedInTheBackgroundBringsAllNewDataWhenTheAppReturns() {
        // Syncing first stores the original files in the database. Afterwards, an agenda item and
        // a posting with id 9 are added to the event's JSON, so only a later sync can bring them
        // in.
        val event = StandInEvent(context).sync()
        try {
            val agenda = File(event.dir, "demo/agenda.json")
            val items = JsonParser.parseString(agenda.readText()).asJsonArray
            // deepCopy keeps every other field of item 0 valid; only id (9) and name ("Late
            // session") change.
            items.add(items[0].deepCopy().asJsonObject.apply { addProperty("id", 9); addProperty("name", "Late session") })
            agenda.writeText(items.toString())
            val market = File(event.dir, "demo/market_place.json")
            val places = JsonParser.parseString(market.readText()).asJsonArray
            val postings = places[0].asJsonObject["postings"].asJsonArray
            postings.add(postings[0].deepCopy().asJsonObject.apply { addProperty("id", 9); addProperty("title", "Canoe for rent") })
            market.writeText(places.toString())

            MyApplication.setAppInBackground(true)
            // Only flags a full sync, as the previous test shows; the sync is expected to start
            // once the app returns.
            push("command" to "refreshAllData")
            // The app returns: its first activity starts, which the process lifecycle reports.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "${context.packageName}.androidx-startup")
            Robolectric.buildActivity(ComponentActivity::class.java).setup()

            val db = DatabaseHandler.getDB()
            // The query runs on a separate thread that is joined, so it never runs on the test's
            // main thread. Each call of the lambda reads fresh ids.
            val postingIds = { var ids = listOf<Long>(); thread { ids = db.marketPlaceDao().getMarketPlaceById(1)!!.postings!!.map { it.id } }.join(); ids }
            waitFor("new posting synced") { 9L in postingIds() }
            // runCatching turns a missing item into null, so polling keeps waiting instead of
            // throwing until item 9 exists.
            waitFor("new agenda item synced") { runCatching { db.agendaItemDao().getAgendaItemByIdAsync(9).agendaItemHeader.getName() }.getOrNull() == "Late session" }
        } finally {
            event.stop()
        }
    }

    @Test
    fun refreshCommandsInTheForegroundSyncFromTheBackendOrTakeTheirInlineItem() {
        // Not synced up front: the foreground pushes below are what fill the database from the
        // event's backend.
        val event = StandInEvent(context)
        try {
            val db = DatabaseHandler.getDB()
            push("command" to "refreshAgenda")
            push("command" to "refreshCalendar", "calendarId" to "1")
            push("command" to "refreshBlog", "blogId" to "1")
            push("command" to "refreshTimeline", "timelineId" to "1")
            push("command" to "refreshMapViewItems")
            // Each sync completes asynchronously, so every result is polled. The expected sizes
            // and names ("Opening", 2 blog entries, 1 posting) come from the event's files.
            waitFor("map synced") { SyncManager.mapViewItemList?.size == 1 }
            waitFor("agenda synced") { runCatching { db.agendaItemDao().getAgendaItemByIdAsync(1).agendaItemHeader.getName() }.getOrNull() == "Opening" }
            waitFor("calendar synced") { DatabaseHandler.getCalendarWithEventsById(1, context) != null }
            waitFor("blog synced") { db.blogDao().getBlogByIdAsync(1)?.content?.size == 2 }
            waitFor("timeline synced") { DatabaseHandler.getTimelineWithReactions(1, context)?.postings?.size == 1 }

            // An inline "content" item is stored directly into blog 1. The first attempt comes
            // within 10 s of the refreshBlog above and is dropped, so the count stays 2.
            val news = """{"id":32,"title":"Late news","contentUrl":"https://events.example/event.demo/content/32/","category":"news","headerImg":"/img/late.png","deleted":false}"""
            push("command" to "refreshBlog", "blogId" to "1", "content" to news)
            assertEquals(2, db.blogDao().getBlogByIdAsync(1)?.content?.size) // within 10 s of the last refreshBlog
            // The repeat window is kept per command and id under a key such as "refreshBlog_1".
            // Removing it lets the next push through.
            prefs.edit().remove("refreshBlog_1").apply()
            push("command" to "refreshBlog", "blogId" to "1", "content" to news)
            val late = db.blogDao().getBlogByIdAsync(1)!!.content!!.single { it.id == 32L }
            // The relative headerImg "/img/late.png" loses its leading slash and is appended to
            // event.backend.url.
            assertEquals("${event.backend.url}img/late.png", late.headerImg)

            val posting = """{"id":2,"text":"Coffee is ready","deleted":false,"created_at":"2024-05-01T10:00:00+0200","updated_at":"2024-05-01T10:00:00+0200","author":{"id":1,"first_name":"Ada","last_name":"Example","email":"ada@events.example","profile_img":null}}"""
            prefs.edit().remove("refreshTimeline_1").apply()
            push("command" to "refreshTimeline", "timelineId" to "1", "content" to posting)
            // Inline posting 2 joins synced posting 1. Sorting makes the check independent of
            // storage order.
            assertEquals(listOf(1L, 2L), DatabaseHandler.getTimelineWithReactions(1, context)!!.postings!!.map { it.id }.sorted())

            push("command" to "refreshAllData")
            // A foreground full sync runs against the backend. It counts as done once styling
            // carries the event title and fullSyncInProgress is false, after which NEW_DATA_KEY is
            // set.
            waitFor("full sync done") { SyncManager.styling?.title == "Demo Event" && !SyncManager.fullSyncInProgress }
            assertTrue(prefs.getBoolean(PreferenceHelper.NEW_DATA_KEY, false))
        } finally {
            event.stop()
        }
    }

    @Test
    fun newTokenIsStoredAndAnActivationLinkIsCalled() {
        // The token is readable right after the call, so onNewToken stores it synchronously.
        service.onNewToken("firebase-token-1")
        assertEquals("firebase-token-1", prefs.getString(MyFirebaseMessagingService.FCM_TOKEN, null))

        val called = CountDownLatch(1)
        // Port 0 lets the OS choose a free loopback port; server.address.port reads it back to
        // build the link.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Answers 204 with no body (-1) and releases the latch; waitFor polls the latch instead of
        // assuming the call happened before push returned.
        server.createContext("/activate/abc") { exchange -> exchange.sendResponseHeaders(204, -1); exchange.close(); called.countDown() }
        server.start()
        try {
            push("command" to "activateAccount", "activationLink" to "http://${InetAddress.getLoopbackAddress().hostName}:${server.address.port}/activate/abc")
            waitFor("activation link called") { called.count == 0L }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }
}
