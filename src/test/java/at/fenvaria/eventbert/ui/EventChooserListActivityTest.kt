package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.qrcode.QrCodeScannerActivity
import at.fenvaria.eventbert.util.EventChooserListAdapter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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

    /** The sample event "demo" in English and in German (the event "demode", a copy), after another event. */
    private fun serveEventsWithLanguages() {
        File(event.dir, "demo").copyRecursively(File(event.dir, "demode"))
        File(event.dir, "event_apps.json").writeText("""[
            {"id":2,"seqnbr":2,"appId":"other","title":"Other Event","logoImg":"","eventCode":"other","language":"en","languages":[]},
            {"id":1,"seqnbr":1,"appId":"demo","title":"Demo Event","logoImg":"","eventCode":"demo","language":"en","languages":[
                {"appId":"demo","eventCode":"demo","langTitle":"English","language":"en"},
                {"appId":"demo","eventCode":"demode","langTitle":"Deutsch","language":"de"}]}]""")
    }

    private fun startWithEvents(count: Int): Pair<EventChooserListActivity, EventChooserListAdapter> {
        controller = Robolectric.buildActivity(EventChooserListActivity::class.java).setup()
        val activity = controller.get()
        val grid = activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView)
        StandInEvent.waitFor("events shown") { grid.adapter?.itemCount == count }
        return activity to grid.adapter as EventChooserListAdapter
    }

    private fun EventChooserListActivity.awaitResultOk() {
        StandInEvent.waitFor("initial sync done") { isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(this).resultCode)
    }

    @Test
    fun anEventWithSeveralLanguagesAsksForOneAndSyncsThatOne() {
        serveEventsWithLanguages()
        val (activity, events) = startWithEvents(2)
        assertEquals(listOf("Demo Event", "Other Event"), events.eventCodeList.map { it.title })

        activity.findViewById<RecyclerView>(R.id.eventCodeRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<CardView>(R.id.loginButtonCardView).visibility)
        activity.findViewById<Button>(R.id.loginButton).performClick()

        val languages = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Deutsch", languages.listView.adapter.getItem(1))
        shadowOf(languages.listView).performItemClick(1)

        activity.awaitResultOk()
        assertEquals("event.demode/", prefs.getString("url_key", null))
    }

    @Test
    fun aScannedCodeSelectsItsEvent() {
        val (activity, events) = startWithEvents(1)
        activity.findViewById<View>(R.id.qr_code_scan).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QrCodeScannerActivity::class.java.name, scan.intent.component!!.className)

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(QrCodeScannerActivity.QR_CODE_RESULT, "https://app.example/at.fenvaria.eventbert.demo/join"))

        assertEquals("demo", events.getSelectedItem()!!.eventCode)
        activity.awaitResultOk()
        assertEquals("event.demo/", prefs.getString("url_key", null))
    }
}
