/*
 * Agenda, list and favourites screens are tested on the sample event that SampleEventTest syncs
 * and shows in MainActivity. The WeekView day view is drawn into a bitmap and the text it drew is
 * read back. Swipes are built from synthetic motion events, and the Compose screens are checked
 * through the rule's semantics nodes. Changes to the agenda are made by rewriting the served
 * agenda.json and running the app's own agenda sync, then waiting until its sync timestamp moves.
 */
package at.fenvaria.eventbert.ui.agenda

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.agendaitem.FavoriteHeader
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.ContentFragment
import at.fenvaria.eventbert.ui.SampleEventTest
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.weekview.WeekView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * LEGACY graphics mode is needed because eventsShown reads the drawn-text history that the shadow
 * canvas keeps in this mode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class AgendaTest : SampleEventTest() {

    /** The event names the day view draws (the legacy canvas records drawn text). */
    private fun eventsShown(view: WeekView): List<String> {
        // An exact 480 by 800 size gives the same layout on every call, so the drawn names depend
        // only on the day shown.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 800)
        val canvas = Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        // Collects every piece of text drawn, in order, and keeps only the three sample item
        // names, dropping any other text drawn such as labels.
        val drawn = shadowOf(canvas).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } }
        return drawn.filter { it in listOf("Opening", "Workshop", "Closing") }
    }

    /**
     * Sends down, move and up events 20 ms apart at y = 400, with the move at the midpoint; for
     * 400 to 60 that midpoint is 230. A larger fromX than toX drags to the left.
     */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to fromX, MotionEvent.ACTION_MOVE to (fromX + toX) / 2, MotionEvent.ACTION_UP to toX)
            .forEachIndexed { i, (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x, 400f, 0)) }
    }

    /**
     * The first day shows Opening and Workshop. A left swipe must show Closing and set the header
     * to the date the interpreter gives for the first visible day. A new fragment instance must
     * open on that same day.
     */
    @Test
    fun dayViewListsTheDaysItemsSwipesToTheNextEventDayAndKeepsIt() {
        show(AgendaFragment.newInstance("Agenda"))
        val dayView = opened<AgendaFragment>().scheduleView!!
        assertEquals(listOf("Opening", "Workshop"), eventsShown(dayView))

        swipe(dayView, 400f, 60f)
        assertEquals(listOf("Closing"), eventsShown(dayView))
        assertEquals(dayView.dateTimeInterpreter.interpretDate(dayView.firstVisibleDay), opened<AgendaFragment>().agendaDailyHeader?.text)

        show(AgendaFragment.newInstance("Agenda"))
        assertEquals(listOf("Closing"), eventsShown(opened<AgendaFragment>().scheduleView!!))
    }

    /** The served agenda changed by [change], synced as the app does. */
    private fun syncAgenda(change: (String) -> String) {
        val agenda = File(event.dir, "demo/agenda.json")
        agenda.writeText(change(agenda.readText()))
        val before = SyncFlagManager.getAgendaSyncTimestamp(context)
        SyncManager.syncAgendaWithTokenCheck(context)
        StandInEvent.waitFor("agenda synced") { SyncFlagManager.getAgendaSyncTimestamp(context) != before }
    }

    /**
     * The fragment is held at CREATED, so it has no view when the sync answers. The test has no
     * assertion and passes if the sync completes without throwing.
     */
    @Test
    fun anAgendaSyncAnsweredBeforeTheDayViewHasItsViewPassesItBy() {
        val dayView = AgendaFragment.newInstance("Agenda")
        activity.supportFragmentManager.beginTransaction().add(dayView, null).setMaxLifecycle(dayView, Lifecycle.State.CREATED).commitNow()
        syncAgenda { it }
    }

    /**
     * Page 1 of the pager is the list tab; tapping Opening must open a ContentFragment for content
     * page 10.
     */
    @Test
    fun listTabOpensAnItemsContent() {
        show(AgendaTabContainerFragment.newInstance("Agenda", false))
        opened<AgendaTabContainerFragment>().requireView().findViewById<ViewPager2>(R.id.agenda_viewPager).currentItem = 1
        rule.onNodeWithText("Opening").performClick()
        assertEquals("https://events.example/event.demo/content/10/", opened<ContentFragment>().requireArguments().getString(ContentFragment.CONTENT_URL))
    }

    /**
     * Takes the activity through pause, stop, restart, start and resume; the pager must still be
     * on page 1 afterwards.
     */
    @Test
    fun theChosenTabStaysWhenTheAgendaResumes() {
        show(AgendaTabContainerFragment.newInstance("Agenda", false))
        val pager = opened<AgendaTabContainerFragment>().requireView().findViewById<ViewPager2>(R.id.agenda_viewPager)
        pager.currentItem = 1
        idle()
        controller.pause().stop().restart().start().resume()
        idle()
        assertEquals(1, pager.currentItem)
    }

    /**
     * The Favorite marker must be absent before saveFavorite and present after idling. The rename
     * in the JSON is plain text replacement, so it only matches the file's exact "name": "Closing"
     * spacing.
     */
    @Test
    fun listMarksANewFavouriteAndFollowsAChangedAgenda() {
        show(AgendaListFragmentCompose.newInstance("Agenda", false))
        rule.onNodeWithContentDescription("Favorite").assertDoesNotExist()
        FavoriteUtils.saveFavorite(Favorite(FavoriteHeader(0, 1, 10, "Main hall")))
        idle()
        rule.onNodeWithContentDescription("Favorite").assertExists()
        syncAgenda { it.replace("\"name\": \"Closing\"", "\"name\": \"Farewell\"") }
        StandInEvent.waitFor("renamed item listed") { rule.onAllNodesWithText("Farewell").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * The reminder link must be consumed by the page's client. After that, Opening is listed among
     * the favourites and exactly one alarm is scheduled.
     */
    @Test
    fun favouringAddsTheItemAndItsReminderRemovingCancelsBoth() {
        // The item's page sets the reminder through its link, once notifications are allowed.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        show(ContentFragment.newInstance("Opening", "https://events.example/event.demo/content/10/", null, true, false))
        val page = opened<ContentFragment>().requireView().findViewById<WebView>(R.id.contentWebView)
        val reminderLink = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("eventbert://reminder/add?agendaItemId=1&contentId=10")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, reminderLink))
        show(FavoritesFragmentCompose.newInstance("Favourites", false))
        rule.onNodeWithText("Opening").assertExists()
        assertEquals(1, scheduledAlarms())

        // The buttons are found by string resources, so the test follows the app's own texts.
        // Deleting and confirming must remove the row, the alarm and the stored favourite.
        rule.onNodeWithContentDescription(context.getString(R.string.default_delete_button)).performClick()
        rule.onNodeWithText(context.getString(R.string.default_ok_button)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Opening").assertDoesNotExist()
        assertEquals(0, scheduledAlarms())
        assertEquals(0, DatabaseHandler.getDB().favoriteDao().getFavoritesAsync().size)
    }

    /**
     * The title passed to newInstance must show, and the toolbar's back button must remove the
     * screen.
     */
    @Test
    fun favouritesShowTheirTitleAndGoBack() {
        show(FavoritesFragmentCompose.newInstance("My favourites", true))
        rule.onNodeWithText("My favourites").assertExists()
        rule.onNodeWithContentDescription(context.getString(R.string.content_label_toolbar_back_button)).performClick()
        idle()
        rule.onNodeWithText("My favourites").assertDoesNotExist()
    }

    @Test
    fun favouritesListHasADayPerCalendarDayAndRebindsRecycledRows() {
        // Every T16:00 time in the agenda is rewritten to T08:00. As the expected rows show, the
        // three favourites then fall into two calendar days.
        syncAgenda { it.replace("T16:00", "T08:00") }
        listOf(1L to 10L, 2L to 11L, 3L to 12L).forEach { (item, content) -> FavoriteUtils.saveFavorite(Favorite(FavoriteHeader(0, item, content, ""))) }
        show(FavoritesFragment.newInstance("Favourites", false))
        val favourites = opened<FavoritesFragment>()
        // Day header rows are not FavouriteSectionItem, so as? maps them to null. That yields the
        // header, Opening, Workshop, header, Closing pattern.
        val rows = (0 until favourites.adapter.count).map { (favourites.adapter.getItem(it) as? FavouriteSectionItem)?.contentName }
        assertEquals(listOf(null, "Opening", "Workshop", null, "Closing"), rows)
        // The view built for row 1 (Opening) is passed back in as convertView for row 4, and its
        // title must then read Closing.
        val recycled = favourites.adapter.getView(1, null, favourites.listView)
        assertEquals("Closing", favourites.adapter.getView(4, recycled, favourites.listView).findViewById<TextView>(R.id.favourite_cell_title).text)
    }
}
