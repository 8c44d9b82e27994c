/*
 * Drives EventChooserActivity against a local event backend through its code field and submit
 * button. The checks cover what a code leads to: a licence warning, the initial sync ending in
 * RESULT_OK, an unknown-code warning, a toolbar back arrow, or a connection warning when no
 * messaging token exists. Each test instance gets its own event server and clears url_key, so no
 * event is chosen at first; tearDown destroys the activity and stops the server. Two tests call
 * the private processEventCode by reflection to start past the licence check.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.database.DatabaseHandler
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class EventChooserActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Created per test instance, so each test gets its own event server, which tearDown stops.
     */
    private val event = StandInEvent(context).withFcmToken()
    /**
     * url_key is removed before any activity is built, so the chooser starts with no current
     * event; the url_key assertions rely on this.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context).apply { edit().remove("url_key").apply() }
    private lateinit var controller: ActivityController<EventChooserActivity>

    @After
    fun tearDown() {
        controller.destroy()
        event.stop()
    }

    /**
     * The controller is kept so tearDown can destroy the activity; every test must call start
     * first, since tearDown reads the lateinit controller.
     */
    private fun start(intent: Intent = Intent(context, EventChooserActivity::class.java)) =
        Robolectric.buildActivity(EventChooserActivity::class.java, intent).setup().also { controller = it }.get()

    private fun EventChooserActivity.submit(code: String) {
        findViewById<EditText>(R.id.etEventCode).setText(code)
        findViewById<Button>(R.id.eventChooserButton).performClick()
    }

    private fun EventChooserActivity.warning() = findViewById<TextView>(R.id.tvEventChooserWarning)

    @Test
    fun aKnownCodeGoesToTheLicenceCheckWhichTheBackendRefuses() {
        val activity = start()
        // Surrounding spaces are trimmed: " demo " ends up stored as url_key event.demo/.
        activity.submit(" demo ")
        StandInEvent.waitFor("warning shown") { activity.warning().visibility == View.VISIBLE }
        // The code is stored and the warning ends with the licence message, yet the activity stays
        // open.
        assertTrue(activity.warning().text.endsWith(activity.getString(R.string.license_screen_text)))
        assertEquals("event.demo/", prefs.getString("url_key", null))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aKnownCodeRunsTheInitialSyncOnceTheLicenceIsValidAndReturnsOk() {
        val activity = start()
        activity.findViewById<EditText>(R.id.etEventCode).setText("demo")
        // The test begins behind the licence check (the stand-in refuses every licence), at the step a valid one runs.
        EventChooserActivity::class.java.getDeclaredMethod("processEventCode").apply { isAccessible = true }.invoke(activity)
        // Finishing marks the end of the initial sync, and the menu items in the database show
        // that it ran.
        StandInEvent.waitFor("initial sync done") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(DatabaseHandler.getCompleteMenuItems(context).isNotEmpty())
    }

    @Test
    fun anUnknownCodeIsReportedAndAnEmptyOneIgnored() {
        val activity = start()
        // A blank code is dropped without a request: no warning appears and the button stays
        // enabled.
        activity.submit("  ")
        assertEquals(View.GONE, activity.warning().visibility)
        assertTrue(activity.findViewById<Button>(R.id.eventChooserButton).isEnabled)

        activity.submit("nosuchevent")
        StandInEvent.waitFor("warning shown") { activity.warning().visibility == View.VISIBLE }
        // An unknown code gets the incorrect-code warning and url_key is never written.
        assertTrue(activity.warning().text.endsWith(activity.getString(R.string.event_chooser_incorrect_event_code_message)))
        assertFalse(prefs.contains("url_key"))
    }

    @Test
    fun theToolbarBackArrowLeavesWhenAnEventIsSet() {
        prefs.edit().putString("url_key", "event.demo/").apply()
        // With an event already stored, IGNORE_SET_EVENTCODE keeps the activity open and
        // BACK_BUTTON shows the toolbar with its back arrow.
        val activity = start(Intent(context, EventChooserActivity::class.java)
            .putExtra(EventChooserActivity.BACK_BUTTON, true).putExtra(EventChooserActivity.IGNORE_SET_EVENTCODE, true))
        assertFalse(activity.isFinishing)
        val toolbar = activity.findViewById<Toolbar>(R.id.eventChooserToolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        val back = ArrayList<View>()
        // The back arrow is found by its content description; single() fails if none or several
        // views match.
        toolbar.findViewsWithText(back, activity.getString(R.string.content_label_toolbar_back_button), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        back.single().performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAMessagingTokenTheSwitchEndsWithAWarningAndCanBeTriedAgain() {
        // No token is cached: Firebase's token store (bound to the JVM's first test) is emptied meanwhile.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java).apply { isAccessible = true }.invoke(null, context)
        val tokens = store.javaClass.getDeclaredField("store").apply { isAccessible = true }.get(store) as SharedPreferences
        // The store's SharedPreferences are reached through FirebaseMessaging's private getStore
        // and the private store field, and all entries are copied before clearing.
        val cached = tokens.all
        // commit writes synchronously, so the store is empty before the activity starts.
        tokens.edit().clear().commit()
        try {
            val activity = start()
            activity.findViewById<EditText>(R.id.etEventCode).setText("demo")
            EventChooserActivity::class.java.getDeclaredMethod("processEventCode").apply { isAccessible = true }.invoke(activity)
            StandInEvent.waitFor("warning shown") { activity.warning().visibility == View.VISIBLE }
            // Without a token the switch ends in the connection-failed warning, hides the progress
            // bar and clears syncInProgress, which lets the code be submitted again.
            assertTrue(activity.warning().text.endsWith(activity.getString(R.string.event_chooser_connection_failed)))
            assertEquals(View.GONE, activity.findViewById<View>(R.id.eventChooserProgressBar).visibility)
            assertFalse(activity.syncInProgress)
        } finally {
            // The copied entries are written back as strings in finally, so later tests in the JVM
            // find the token again.
            tokens.edit().apply { cached.forEach { (key, value) -> putString(key, value as String) } }.commit()
        }
    }
}
