/*
 * Exercises DeepLinkParser in three ways: parsing paths and building intents for mail, phone,
 * social, external and PDF links; the manifest's link filters as the package manager resolves
 * them; and, against a synced event, app links that open fragments, lookups from content, quiz and
 * timeline ids to menu item ids, and a reminder link whose dialog decides which overlapping
 * favorite keeps its alarm. Tests that sync an event stop it and clear SyncManager in finally, so
 * the next test does not inherit that state.
 */
package at.fenvaria.eventbert.util

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.quiz.QuizFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.CookieManager
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DeepLinkParserTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pathsAndLinksForOtherAppsAreRecognised() {
        assertEquals(42L, DeepLinkParser.parseContentAppLink("/event.demo/content/42"))
        // A path with no numeric id after its last slash yields -1 instead of throwing.
        assertEquals(-1L, DeepLinkParser.parseContentAppLink("/event.demo/blog/"))
        assertEquals(99L, DeepLinkParser.parseTimelineAppLink("/event.demo/time_line/7/99"))
        assertEquals(5L, DeepLinkParser.parseQuizAppLink("/event.demo/quiz/5"))

        assertEquals(Intent.ACTION_SENDTO, DeepLinkParser.handleSocialMediaLinks(context, "mailto:info@events.example")!!.action)
        assertEquals(Intent.ACTION_DIAL, DeepLinkParser.handleSocialMediaLinks(context, "tel:+4312345")!!.action)
        assertEquals(Intent.ACTION_VIEW, DeepLinkParser.handleSocialMediaLinks(context, "https://www.facebook.com/demo")!!.action)
        // Neither an app-scheme link nor a web address on an unlisted host produces an intent.
        assertNull(DeepLinkParser.handleSocialMediaLinks(context, "fb://page/1"))
        assertNull(DeepLinkParser.handleSocialMediaLinks(context, "https://events.example/"))

        val base = "https://events.example/event.demo/"
        // A link under the event's base URL and one on the partner host are kept in the app, so no
        // intent is built; any other host gets an intent carrying the URI.
        assertNull(DeepLinkParser.handleExternalLink(context, "https://events.example/event.demo/content/1/", base))
        assertNull(DeepLinkParser.handleExternalLink(context, "https://partner-host.example/page", base))
        assertEquals(Uri.parse("https://other.example/page"), DeepLinkParser.handleExternalLink(context, "https://other.example/page", base)!!.data)
        assertEquals("application/pdf", DeepLinkParser.handlePdfLink("https://events.example/Plan.PDF")!!.type)
        assertTrue(DeepLinkParser.isValidAlternateDeepLinkHost("app.eventhost.example"))
        assertFalse(DeepLinkParser.isValidAlternateDeepLinkHost("other.example"))
    }

    @Test
    fun aLinkToASilentServerCountsAsNoPdfAfterASecond() {
        // The server socket has a backlog of one on loopback; the accepting thread holds the
        // connection for 8 seconds without replying, so the parser has to give up by itself.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            thread { runCatching { server.accept().use { Thread.sleep(8_000) } } }
            val start = System.currentTimeMillis()
            assertNull(DeepLinkParser.handlePdfLink("https://127.0.0.1:${server.localPort}/plan"))
            // Returning well under the 8-second hold shows the call stops waiting on its own; 5
            // seconds leaves margin above the roughly one-second wait expected.
            assertTrue(System.currentTimeMillis() - start < 5_000)
        }
    }

    @Test
    fun theSystemResolvesTheAppsLinksToMainActivityAndNoOthers() {
        // Restricting the query to this package and the BROWSABLE category matches only the app's
        // own manifest filters and returns the class names of activities that would open the link.
        fun resolved(link: String) = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.packageName), 0).map { it.activityInfo.name }
        // The list covers content, blog, timeline, quiz and join paths on the main host and on two
        // alternate hosts.
        for (link in listOf("https://events.example/event.demo/content/2/", "https://events.example/event.demo/blog/1/",
                "https://events.example/event.demo/time_line/1/1", "https://app.eventhost.example/event.demo/quiz/1",
                "https://app.acme-host.example/at.fenvaria.eventbert.demo/join")) {
            // The link is passed as the assertion message, so a failure names the URL that did not
            // resolve to exactly MainActivity.
            assertEquals(link, listOf(MainActivity::class.java.name), resolved(link))
        }
        // The same path on a foreign host matches no filter.
        assertTrue(resolved("https://other.example/event.demo/content/2/").isEmpty())
    }

    @Test
    fun reminderLinkForAnOverlappingItemSetsTheReminderOfWhatTheDialogKeeps() {
        // Lets the shadow AlarmManager report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        MyCookieHandler.cookieManager = CookieManager() // as MainActivity.onCreate sets it
        val event = StandInEvent(context)
        val agenda = File(event.dir, "demo/agenda.json")
        // Rewriting the event day's 10:30 times to 09:30 before syncing makes agenda items 1 and 2
        // overlap, which is what the reminder dialog reacts to.
        agenda.writeText(agenda.readText().replace("${event.day}T10:30", "${event.day}T09:30"))
        event.sync()
        try {
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            val themed = ContextThemeWrapper(context, R.style.AppTheme)
            // Fires the reminder deep link, presses the given button on the newest dialog, then
            // idles the main looper so work posted by the click runs before the assertions.
            fun linkAndTap(agendaItemId: Long, contentId: Long, button: Int) {
                DeepLinkParser.handleFavoriteAction("eventbert://reminder/add?agendaItemId=$agendaItemId&contentId=$contentId", themed)
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            // Item 1 is favorited and given its reminder first, so the link for item 2 meets an
            // existing alarm.
            FavoriteUtils.saveFavorite(Favorite(FavoriteHeader(0, 1, 10, "Main hall")))
            ReminderNotificationUtils.scheduleNotification(FavoriteUtils.loadFavorite(1, 10)!!, context)

            // After the neutral button the only scheduled alarm is item 2's, five minutes before
            // its start, so item 1's alarm is gone.
            linkAndTap(2, 11, DialogInterface.BUTTON_NEUTRAL)
            val workshop = FavoriteUtils.loadFavorite(2, 11)!!.agendaItemHeader!!.startTime.timeInMillis
            assertEquals(listOf(workshop - 5 * 60_000), alarms.scheduledAlarms.map { it.triggerAtTime })
            // Following the link for item 1 and pressing the positive button ends with two
            // scheduled alarms.
            linkAndTap(1, 10, DialogInterface.BUTTON_POSITIVE)
            assertEquals(2, alarms.scheduledAlarms.size)
        } finally {
            event.stop()
            SyncManager.clearSyncManager()
        }
    }

    @Test
    fun appLinksOpenTheirScreensAndPathsFindTheirMenuItems() {
        val event = StandInEvent(context).sync()
        try {
            val host = event.backend.url
            // The app-scheme quiz link opens a QuizFragment, which getAndClearLastLinkFragment
            // then hands over.
            assertTrue(DeepLinkParser.handleAppLink(context, "eventbert://quiz/start?quizId=1", host))
            assertTrue(DeepLinkParser.getAndClearLastLinkFragment() is QuizFragment)
            // A web link on the synced host's base URL turns agenda item 1 into a ContentFragment
            // titled with the item's name.
            assertTrue(DeepLinkParser.handleAppLink(context, "${host}event.demo/agenda/item?agendaItemId=1", host))
            val content = DeepLinkParser.getAndClearLastLinkFragment() as ContentFragment
            assertEquals("Opening", content.requireArguments().getString(ContentFragment.TITLE))
            assertFalse(DeepLinkParser.handleAppLink(context, "https://other.example/agenda/item?agendaItemId=1", host))

            // In the synced menu, content 1 belongs to menu item 1 and content 30 to menu item 5;
            // quiz 1 maps to 3 and timeline posting 1 to 8.
            assertEquals(1L, DeepLinkParser.getMenuItemIdByContentId(1, context))
            assertEquals(1L, DeepLinkParser.getContentNavigationId(context))
            assertEquals(5L, DeepLinkParser.getMenuItemIdByContentId(30, context))
            assertEquals(30L, DeepLinkParser.getBlogNavigationId(context))
            assertEquals(3L, DeepLinkParser.getMenuItemIdByQuizId(1))
            assertEquals(8L, DeepLinkParser.getMenuItemIdByTimelinePostingId(1, context))
            // The stored target is the posting id taken from the link's last segment, 1 here;
            // storing -1 afterwards reads back as -1.
            DeepLinkParser.setTimelineTargetPosting(DeepLinkParser.parseTimelineAppLink("/event.demo/time_line/1/1"))
            assertEquals(1L, DeepLinkParser.getTimelineTargetPosting())
            DeepLinkParser.setTimelineTargetPosting(-1)
            assertEquals(-1L, DeepLinkParser.getTimelineTargetPosting())
        } finally {
            event.stop()
            SyncManager.clearSyncManager()
        }
    }
}
