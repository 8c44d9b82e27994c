/*
 * Puts the event's screens inside the activity that SampleEventTest provides and checks them
 * through Compose semantics, fragment arguments, the local event's files and Robolectric shadows.
 * Most tests place a fragment with show and use opened<T>() to find the fragment a click opened;
 * openedUrl reads the CONTENT_URL argument of the opened ContentFragment. Timeline tests read and
 * change timeline_1.json and user.json in the event directory. The sharing test also writes a
 * posting row straight into the database.
 */
package at.fenvaria.eventbert.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ListView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.timeline.Author
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.calendar.CalendarListFragment
import at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.PreferenceHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventScreensTest : SampleEventTest() {

    private fun openedUrl() = opened<ContentFragment>().requireArguments().getString(ContentFragment.CONTENT_URL)

    @Test
    fun timelineShowsPostingsAndASearchNarrowsThem() {
        // The sample timeline 1 holds one posting with one like.
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))
        rule.onNodeWithText("See you at the opening!").assertExists()
        rule.onNodeWithText("like 1").assertExists()
        // Opening search adds a text field; the posting stays for the matching term "opening" and
        // disappears for "lunch", which matches nothing.
        rule.onNodeWithContentDescription(context.getString(R.string.timeline_search)).performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("opening")
        rule.onNodeWithText("See you at the opening!").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("lunch")
        rule.onNodeWithText("See you at the opening!").assertDoesNotExist()
    }

    @Test
    @Config(shadows = [DebuggingSwitch::class])
    fun aReleaseBuildShowsTheTimelineWithoutWebContentDebugging() {
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))
        rule.onNodeWithText("See you at the opening!").assertExists()
        // DebuggingSwitch records each setWebContentsDebuggingEnabled call; distinct() equal to
        // [false] means at least one call happened and every call passed false.
        assertEquals(listOf(false), DebuggingSwitch.set.distinct())
    }

    @Test
    fun theSignedInAuthorDeletesTheirPostingFromTheTimeline() {
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))
        val delete = context.getString(R.string.default_delete_button)
        // The delete action appears only once the signed-in user is known, and edit must be
        // offered beside it.
        StandInEvent.waitFor("delete offered") { rule.onAllNodesWithContentDescription(delete).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription(context.getString(R.string.timeline_edit)).assertExists()
        rule.onNodeWithContentDescription(delete).performClick()
        StandInEvent.waitFor("posting dropped") { rule.onAllNodesWithText("See you at the opening!").fetchSemanticsNodes().isEmpty() }
        // After the delete, the posting leaves the screen and the event's timeline file marks it
        // "deleted":true.
        assertTrue(File(event.dir, "demo/timeline_1.json").readText().contains("\"deleted\":true"))
    }

    @Test
    fun withNobodySignedInTheStoredUserIsClearedAndNoPostingOffersEditOrDelete() {
        // Without user.json nobody is signed in, so the Author stored just before must be cleared
        // once the timeline loads.
        File(event.dir, "demo/user.json").delete()
        PreferenceHelper.setCurrentUser(Author(1, "Ada", "Example", null, null), context)
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))
        StandInEvent.waitFor("stored user cleared") { PreferenceHelper.getCurrentUser(context) == null }
        rule.onNodeWithText("See you at the opening!").assertExists()
        rule.onNodeWithContentDescription(context.getString(R.string.default_delete_button)).assertDoesNotExist()
        rule.onNodeWithContentDescription(context.getString(R.string.timeline_edit)).assertDoesNotExist()
    }

    @Test
    fun aPostingsImageIsSharedThroughTheFileProviderOnceTheUserAllowsStorage() {
        val image = File(context.cacheDir, "posting.png")
        // A 4 by 4 PNG in the cache directory becomes the posting's image.
        image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val timeline = File(event.dir, "demo/timeline_1.json")
        // The file URI replaces the null image both in timeline_1.json and in the stored posting
        // row.
        timeline.writeText(timeline.readText().replace("\"image\": null", "\"image\": \"${Uri.fromFile(image)}\""))
        val posting = DatabaseHandler.getTimelineWithReactions(1, context)!!.postings!!.single()
        DatabaseHandler.getDB().timelinePostingDao().insertAsync(posting.copy(image = Uri.fromFile(image).toString()))
        show(TimelineFragmentCompose.newInstance("Timeline", 1, false))

        // The image is the only clickable node with neither text nor a content description (onNode
        // fails on several matches); clicking it opens a dialog with a share button.
        rule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
            and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.shareBigImageViewButton).performClick()

        // The system asks the user only for permissions that the manifest declares; the user allows it.
        val request = shadowOf(activity).lastRequestedPermission
        val declared = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // Declared permissions are answered as granted and the rest as denied, and the granted
        // ones are also granted on the application so later checks agree.
        val results = request.requestedPermissions.map { if (it in declared) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions.filter { it in declared }.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())

        StandInEvent.waitFor("chooser started") { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the share intent in EXTRA_INTENT, and its EXTRA_STREAM must be a
        // content URI whose authority is the package name plus .provider.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${context.packageName}.provider", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
    }

    @Test
    fun roomsShowTheirAgendaItemsAndOpenTheirContent() {
        // The room list comes from SyncManager's already synced data; clicking the agenda item
        // Opening opens content 10.
        show(RoomsFragment.newInstance(ArrayList(SyncManager.roomList!!), "Rooms", null, true))
        rule.onNodeWithText("Room B of the demo event").assertExists()
        rule.onNodeWithText("Opening").performClick()
        assertEquals("https://events.example/event.demo/content/10/", openedUrl())
    }

    @Test
    fun mapShowsTheItemsAsMarkersWithTheirMessagesAndOpensTheirContent() {
        show(MapFragment.newInstance(true))
        // Markers are found by content description and by their message text; clicking a message
        // opens content 20.
        rule.onNodeWithContentDescription("Venue").assertExists()
        rule.onNodeWithText("You reached the venue.").performClick()
        assertEquals("https://events.example/event.demo/content/20/", openedUrl())
    }

    @Test
    fun moreListsMarketPlaceWhosePostingsASearchNarrowsAndWhichOpen() {
        activity.navigateToMoreFragment(R.id.navigation_more.toLong(), R.id.navigation_more)
        idle()
        val more = opened<MoreFragment>()
        // The market place row is found by its header type, so the test does not depend on row
        // order in the More list.
        val row = more.listAdapter.menuItemList.indexOfFirst { it.menuItemHeader.type == "market_place" }
        more.requireView().findViewById<ListView>(R.id.moreMenuListView).performItemClick(null, row, 0)
        idle()
        rule.onNodeWithText("Bike for rent").assertExists()
        // Search narrowing: "kayak" keeps only Kayak tour, "boat" matches neither posting, and
        // "rent" brings Bike for rent back so it can be clicked.
        rule.onNode(hasSetTextAction()).performTextReplacement("kayak")
        rule.onNodeWithText("Bike for rent").assertDoesNotExist()
        rule.onNodeWithText("Kayak tour").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("boat")
        rule.onNodeWithText("Kayak tour").assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextReplacement("rent")
        rule.onNodeWithText("Bike for rent").performClick()
        // Market place postings open as markdown, passed in the MARKDOWN_CONTENT argument.
        assertEquals("A bike for the event days.", opened<MarkdownContentFragment>().requireArguments().getString(MarkdownContentFragment.MARKDOWN_CONTENT))
    }

    @Test
    fun calendarSubscriptionSchedulesTheRemindersAndEventsOpenTheirContent() {
        show(CalendarListFragment.newInstance("Calendar", arrayListOf(1L), true))
        // The control is matched by part of its description; clicking it stores the subscription
        // for calendar 1 and schedules exactly one alarm.
        rule.onNodeWithContentDescription("Side events", substring = true).performClick()
        assertTrue(PreferenceHelper.isCalendarSubscribed(1, context))
        assertEquals(1, scheduledAlarms())
        rule.onNodeWithText("City walk").performClick()
        assertEquals("https://events.example/event.demo/content/40/", openedUrl())
    }

    @Test
    fun anAgendaItemsContentListLeavesAPendingContentLinkToTheContentList() {
        // A pending content navigation id of 2 is set first, and the agenda item's content list
        // must resume while leaving that id in place.
        DeepLinkParser.setContentNavigationId(2, context)
        val opening = DatabaseHandler.getDB().agendaItemDao().getAgendaItemByIdAsync(1)
        show(ContentListFragment.newInstance(ArrayList(opening.content), opening, null, "Opening",
            ContentListFragment.Companion.ListType.AGENDA_LIST, true, false))
        assertTrue(opened<ContentListFragment>().isResumed)
        assertEquals(2L, DeepLinkParser.getContentNavigationId(context))
    }

    @Test
    fun theDebugMailListsTheSyncTimestampsOnceAfterTheScreenIsShownAgain() {
        show(DebugInformationFragment.newInstance(true))
        // Putting an empty fragment over the debug screen and popping it again shows the debug
        // screen a second time.
        show(Fragment())
        (activity.supportFragmentManager.findFragmentById(R.id.container_fragment) as ContainerFragment)
            .childFragmentManager.popBackStackImmediate()
        idle()
        rule.onNodeWithText(context.getString(R.string.settings_send_debug_info)).performClick()
        idle()
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The mail intent sits in the chooser's EXTRA_INTENT. Splitting the body on MENU_ITEMS
        // gives occurrences plus one pieces, so one occurrence gives 2 pieces and the check sees
        // 1.
        assertEquals(1, mail.getStringExtra(Intent.EXTRA_TEXT)!!.split("MENU_ITEMS").size - 1)
    }
}
