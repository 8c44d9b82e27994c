/*
 * Starts MainActivity with Robolectric against an EventBackendStub and checks where each start
 * path leads: the event chooser on a first run, the licence screen for a returning user, and an
 * offline screen whose retry succeeds once the backend serves tokens again. Each test builds its
 * own StandInEvent as JUnit creates a new instance per test, and tearDown stops whichever backend
 * the test started last.
 */
package at.fenvaria.eventbert

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.stubs.EventBackendStub
import at.fenvaria.eventbert.ui.EventChooserActivity
import at.fenvaria.eventbert.ui.EventLanguageChooserActivity
import at.fenvaria.eventbert.ui.license.LicenseActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start flow's branches, against the stand-in backend (whose licence check always refuses). Firebase
 * keeps the FCM token cache of the JVM's first test, so the test that needs the token runs first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class MainActivityStartTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val event = StandInEvent(context)
    /**
     * A var because restartBackend swaps it; tearDown stops the current one.
     */
    private var backend = event.backend

    @After
    fun tearDown() = backend.stop()

    /** The stand-in on the same port, refusing tokens to every client or serving them again. */
    private fun restartBackend(refuseTokens: Boolean) {
        // The port is the text after the last colon without slashes; e.g. a url ending in :8080/
        // gives 8080.
        val port = backend.url.substringAfterLast(':').trim('/').toInt()
        // Stopped first, since the replacement binds the same port.
        backend.stop()
        backend = (if (refuseTokens) EventBackendStub(event.dir, emptyMap()) else EventBackendStub(event.dir)).start(port)
    }

    /**
     * peek does not consume the intent, so waitFor can look at it repeatedly; passLicenceScreen
     * consumes it with nextStartedActivity.
     */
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

    /** The licence screen that the stand-in's refusal opened, answered as once the licence is valid. */
    private fun passLicenceScreen(activity: Activity) {
        StandInEvent.waitFor("licence screen") { startedScreen(activity) == LicenseActivity::class.java.name }
        // Consuming the licence intent here lets the later passLicenceScreen see the next licence
        // start instead of this one.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, null)
    }

    @Test
    fun aStartFailingBehindTheLicenceShowsOneOfflineScreenOverTheSplashWhoseRetryShowsTheMenu() {
        event.withFcmToken()
        // With tokens refused the start after the licence fails, which is what opens the offline
        // screen.
        restartBackend(refuseTokens = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        passLicenceScreen(activity)

        // A lambda so each call reads the current fragments rather than a list taken once.
        val offline = { activity.supportFragmentManager.fragments.filterIsInstance<OfflineScreenDialogFragment>() }
        StandInEvent.waitFor("offline screen") { offline().isNotEmpty() }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashscreen).visibility)
        // single() also fails the test if more than one offline screen was added.
        assertTrue(offline().single().requireView().isShown)

        // Serving tokens again before the retry lets it succeed.
        restartBackend(refuseTokens = false)
        offline().single().requireView().findViewById<Button>(R.id.offline_screen_retry_button).performClick()
        passLicenceScreen(activity)
        StandInEvent.waitFor("menu synced") { DatabaseHandler.getCompleteMenuItems(context).isNotEmpty() }
        // Runs main-looper tasks posted within the next two seconds before the layout is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_layout).visibility)
        assertTrue(offline().isEmpty())
    }

    @Test
    fun offlineRetryRunsTheFailedFullSyncAgain() {
        restartBackend(refuseTokens = true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.startLanguageChooser(Intent(context, EventLanguageChooserActivity::class.java))
        // Answering the language chooser with the demo language starts the sync that fails under
        // refused tokens.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("chosen_language", "demo"))

        val offline = { activity.supportFragmentManager.fragments.filterIsInstance<OfflineScreenDialogFragment>().firstOrNull()?.view }
        StandInEvent.waitFor("offline screen") { offline() != null }
        assertTrue(offline()!!.findViewById<TextView>(R.id.offline_screen_message).text.contains("401"))
        // Nothing is stored after the failed sync, so the menu appearing later shows the retry did
        // the sync.
        assertTrue(DatabaseHandler.getCompleteMenuItems(context).isEmpty())

        restartBackend(refuseTokens = false)
        offline()!!.findViewById<Button>(R.id.offline_screen_retry_button).performClick()
        StandInEvent.waitFor("menu synced on retry") { DatabaseHandler.getCompleteMenuItems(context).isNotEmpty() }
    }
}
