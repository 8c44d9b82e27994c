package at.fenvaria.eventbert

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.ui.EventChooserActivity
import at.fenvaria.eventbert.ui.license.LicenseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start flow's branches, against the stand-in backend (whose licence check always refuses). */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val event = StandInEvent(context)

    @After
    fun tearDown() = event.stop()

    private fun startedScreen(activity: Activity): String? = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun firstRunOpensTheEventChooser() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("url_key").apply()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(EventChooserActivity::class.java.name, startedScreen(activity))
    }

    @Test
    fun returningUserSeesTheSplashAndARefusedLicenceOpensTheLicenceScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashscreen).visibility)
        StandInEvent.waitFor("licence screen") { startedScreen(activity) == LicenseActivity::class.java.name }
    }
}
