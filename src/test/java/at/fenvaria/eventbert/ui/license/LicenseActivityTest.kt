/*
 * Tests LicenseActivity against a StandInEvent: a refused licence keeps the screen with retry
 * enabled again, back is ignored, and the event-switch button finishes with RESULT_EVENT_SWITCH.
 * JUnit creates a new test instance for each test, so both fields are built afresh per test and
 * tearDown destroys the activity before stopping the event.
 */
package at.fenvaria.eventbert.ui.license

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.util.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    private val event = StandInEvent(ApplicationProvider.getApplicationContext())
    /**
     * setup() takes the activity to resumed while the test instance is being constructed, before
     * any test method runs.
     */
    private val controller = Robolectric.buildActivity(LicenseActivity::class.java).setup()

    @After
    fun tearDown() {
        controller.destroy()
        event.stop()
    }

    @Test
    fun retryStaysWhenTheLicenceIsRefused() {
        val activity = controller.get()
        val retry = activity.findViewById<Button>(R.id.license_screen_retry_button)

        // The click disables retry at once, and the button is enabled again when the licence
        // request is answered.
        retry.performClick()
        assertFalse(retry.isEnabled)
        StandInEvent.waitFor("licence answered") { retry.isEnabled }

        // Once the request is refused, the progress bar must be gone, the activity must not finish
        // and the licence must not be stored as valid.
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.license_screen_progress_bar).visibility)
        assertFalse(activity.isFinishing)
        assertFalse(PreferenceHelper.isLicenseValid(activity))
    }

    @Test
    fun backIsIgnoredAndSwitchEventReturnsEventSwitch() {
        val activity = controller.get()
        // Back goes through the dispatcher, as a user's back press would, and must leave the
        // activity running.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        activity.findViewById<Button>(R.id.license_screen_event_switch_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(LicenseActivity.RESULT_EVENT_SWITCH, shadowOf(activity).resultCode)
    }
}
