/*
 * Each test hands a link to the running activity and then checks the fragment it opened, that
 * fragment's arguments, a Compose node or a dialog. open marks onboarding as seen, delivers the
 * link through the shared controller, pauses and resumes the activity, then idles. Content links
 * are built from the backend URL of the event that SampleEventTest sets up.
 */
package at.fenvaria.eventbert.ui

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Links handed to the running app as the system does (a VIEW intent), each opening its screen. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest : SampleEventTest() {

    private fun open(link: String) {
        // Onboarding was seen already; links wait for it otherwise.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("onboarding_already_shown", true).apply()
        // The pause-resume cycle after newIntent mirrors how the system delivers a new intent to a
        // running activity, so code that reacts on resume also sees the link.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        controller.pause().resume()
        idle()
    }

    /**
     * ContentFragment gets its target as the CONTENT_URL argument, so this value shows which item
     * a link opened.
     */
    private fun contentUrl() = opened<ContentFragment>().requireArguments().getString(ContentFragment.CONTENT_URL)

    @Test
    fun contentLinkOpensTheContentInItsList() {
        open("${event.backend.url}event.demo/content/2/")
        assertEquals("https://events.example/event.demo/content/2/", contentUrl())
    }

    @Test
    fun blogPostLinkOpensThePostInItsBlog() {
        open("${event.backend.url}event.demo/content/31/")
        assertEquals("https://events.example/event.demo/content/31/", contentUrl())
    }

    @Test
    fun timelineLinkOpensTheTimelineAtThePosting() {
        open("${event.backend.url}event.demo/time_line/1/1")
        assertTrue(opened<TimelineFragmentCompose>().isAdded)
        rule.onNodeWithText("See you at the opening!").assertExists()
    }

    @Test
    fun joinLinkAsksAndSwitchesToTheLinkedEvent() {
        // Copying the demo event's files to a directory named other gives the app a second event
        // to switch to.
        File(event.dir, "demo").copyRecursively(File(event.dir, "other"))
        open("https://app.acme-host.example/at.fenvaria.eventbert.other/join")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the dialog must store event.other as url_key, and the wait then needs the
        // switched event's menu items in the database.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("event.other", PreferenceManager.getDefaultSharedPreferences(context).getString("url_key", null))
        StandInEvent.waitFor("linked event synced") { DatabaseHandler.getCompleteMenuItems(context).isNotEmpty() }
    }
}
