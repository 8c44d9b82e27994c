package at.fenvaria.eventbert.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose
import at.fenvaria.eventbert.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventScreensTest : SampleEventTest() {

    private fun openedUrl() = opened<ContentFragment>().requireArguments().getString(ContentFragment.CONTENT_URL)

    @Test
    fun timelineShowsPostingsAndASearchNarrowsThem() {
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))
        rule.onNodeWithText("See you at the opening!").assertExists()
        rule.onNodeWithText("like 1").assertExists()
        rule.onNodeWithContentDescription(context.getString(R.string.timeline_search)).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("opening")
        rule.onNodeWithText("See you at the opening!").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("lunch")
        rule.onNodeWithText("See you at the opening!").assertDoesNotExist()
    }

    @Test
    fun roomsShowTheirAgendaItemsAndOpenTheirContent() {
        show(RoomsFragment.newInstance(ArrayList(SyncManager.roomList!!), "Rooms", null, true))
        rule.onNodeWithText("Room B of the demo event").assertExists()
        rule.onNodeWithText("Opening").performClick()
        assertEquals("https://events.example/event.demo/content/10/", openedUrl())
    }

    @Test
    fun mapShowsTheItemsAsMarkersWithTheirMessagesAndOpensTheirContent() {
        show(MapFragment.newInstance(true))
        rule.onNodeWithContentDescription("Venue").assertExists()
        rule.onNodeWithText("You reached the venue.").performClick()
        assertEquals("https://events.example/event.demo/content/20/", openedUrl())
    }

    @Test
    fun marketPlaceShowsPostingsNarrowedBySearchAndOpensThem() {
        show(MarketPlaceListFragment.newInstance(arrayListOf(1L), "Market place", true))
        rule.onNode(hasSetTextAction()).performTextReplacement("boat")
        rule.onNodeWithText("Bike for rent").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("rent")
        rule.onNodeWithText("Bike for rent").performClick()
        assertEquals("A bike for the event days.", opened<MarkdownContentFragment>().requireArguments().getString(MarkdownContentFragment.MARKDOWN_CONTENT))
    }

    @Test
    fun calendarSubscriptionSchedulesTheRemindersAndEventsOpenTheirContent() {
        show(CalendarListFragment.newInstance("Calendar", arrayListOf(1L), true))
        rule.onNodeWithContentDescription("Side events", substring = true).performClick()
        assertTrue(PreferenceHelper.isCalendarSubscribed(1, context))
        assertEquals(1, scheduledAlarms())
        rule.onNodeWithText("City walk").performClick()
        assertEquals("https://events.example/event.demo/content/40/", openedUrl())
    }
}
