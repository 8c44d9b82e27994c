/*
 * Drives EventChooserListActivity against a local event backend. The activity shows events in a
 * grid; once one is selected and the login button pressed, it switches to that event.
 * startWithEvents builds the activity, waits until the grid adapter holds the expected number of
 * events and returns both. awaitResultOk waits for the activity to finish and checks RESULT_OK.
 * url_key in the default preferences records the chosen event and is cleared for each test
 * instance.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.qrcode.QrCodeScannerActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.EventChooserListAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventChooserListActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val event = StandInEvent(context).withFcmToken()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context).apply { edit().remove("url_key").apply() }
    private lateinit var controller: ActivityController<EventChooserListActivity>

    @After
    fun tearDown() {
        controller.destroy()
        event.stop()
    }

    private fun startWithEvents(count: Int, intent: Intent = Intent(context, EventChooserListActivity::class.java)): Pair<EventChooserListActivity, EventChooserListAdapter> {
        // Storing the controller first lets tearDown destroy the activity even if the wait below
        // fails.
        controller = Robolectric.buildActivity(EventChooserListActivity::class.java, intent).setup()
        val activity = controller.get()
        val grid = activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView)
        // Waiting on itemCount ensures the events loaded from the backend are in the adapter
        // before any row is clicked.
        StandInEvent.waitFor("events shown") { grid.adapter?.itemCount == count }
        return activity to grid.adapter as EventChooserListAdapter
    }

    private fun EventChooserListActivity.awaitResultOk() {
        StandInEvent.waitFor("initial sync done") { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
    }

    @Test
    fun anEventWithSeveralLanguagesAsksForOneAndSyncsThatOne() {
        event.withLanguages()
        // After withLanguages the grid lists two events, Demo Event first.
        val (activity, events) = startWithEvents(2)
        assertEquals(listOf("Demo Event", "Other Event"), events.eventCodeList.map { it.title })

        // Clicking a row selects it and reveals the card that holds the login button.
        activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<CardView>(R.id.loginButtonCardView).visibility)
        activity.findViewById<Button>(R.id.loginButton).performClick()

        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the language dialog is Deutsch; picking it leads to a sync that stores
        // event.demode/ as url_key.
        assertEquals("Deutsch", languages.listView.adapter.getItem(1))
        shadowOf(languages.listView).performItemClick(1)

        activity.awaitResultOk()
        assertEquals("event.demode/", prefs.getString("url_key", null))
    }

    @Test
    fun overMainActivityTheChooserGetsItsOwnEventListAndTheChosenEventsMenuShows() {
        event.withLanguages()
        // the flavour's chooser is the list; a first run opens it over MainActivity
        ConfigUtils.flavorProperties[ConfigUtils.EVENT_CHOOSER_CLASS] = "EventChooserListActivity"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity's first run starts the chooser for a result, and that intent is reused to
        // build the chooser, as the system would.
        val chooser = shadowOf(main).nextStartedActivityForResult
        val (activity, _) = startWithEvents(2, chooser.intent)
        // a look at the grid: an answer meant for another screen would come meanwhile
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        assertTrue(activity.supportFragmentManager.fragments.none { it is OfflineScreenDialogFragment })

        activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        activity.findViewById<Button>(R.id.loginButton).performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        activity.awaitResultOk()

        // The test returns RESULT_OK to MainActivity itself, which must then show the chosen
        // event's menu without an offline screen.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null)
        StandInEvent.waitFor("menu shown") { main.findViewById<BottomNavigationView>(R.id.navigation).menu.size() > 0 }
        assertTrue(main.supportFragmentManager.fragments.none { it is OfflineScreenDialogFragment })
    }

    @Test
    fun aScannedCodeSelectsItsEvent() {
        val (activity, events) = startWithEvents(1)
        activity.findViewById<View>(R.id.qr_code_scan).performClick()
        // The scan button starts QrCodeScannerActivity for a result; the test answers with a join
        // link instead of running the scanner.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrCodeScannerActivity::class.java.name, scan.intent.component!!.className)

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(QrCodeScannerActivity.QR_CODE_RESULT, "https://app.example/at.fenvaria.eventbert.demo/join"))

        // The link's last package segment selects the event: .demo/join selects eventCode demo,
        // and the switch then stores event.demo/.
        assertEquals("demo", events.getSelectedItem()!!.eventCode)
        activity.awaitResultOk()
        assertEquals("event.demo/", prefs.getString("url_key", null))
    }

    @Test
    fun aFailedPushRegistrationShowsTheListAgainUnderTheOfflineScreen() {
        val (activity, _) = startWithEvents(1)
        activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Stopping the backend after selection but before login makes the registration fail. The
        // offline screen must then appear over the list with the loading layout hidden.
        event.stop()
        activity.findViewById<Button>(R.id.loginButton).performClick()
        StandInEvent.waitFor("offline screen") { activity.supportFragmentManager.fragments.any { it is OfflineScreenDialogFragment } }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }
}
