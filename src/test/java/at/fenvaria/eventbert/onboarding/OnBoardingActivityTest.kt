/*
 * Runs OnBoardingActivity under Robolectric with onboarding JSON passed as the EVENT_APP extra,
 * and checks which pages the pager shows and how the activity ends. start builds the activity from
 * one of the two JSON strings. shownTitle drains the main looper and reads the title of the page
 * fragment the pager currently shows, so every check of visible text goes through it. Tests drive
 * the pager by fake drag, raw touch events or clicks on page views, then read the result code, a
 * dialog or the next started activity from Robolectric's shadows.
 */
package at.fenvaria.eventbert.onboarding

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.Styling
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OnBoardingActivityTest {

    // Pages arrive out of step order; the deleted one is left out.
    private val eventApp = """{"id":1,"onBoarding":{"version":2,"strict_mode":false,"pages":[
        {"step":2,"deleted":false,"title":"Second","description":"B","action":"info"},
        {"step":3,"deleted":true,"title":"Gone","description":"C","action":"info"},
        {"step":1,"deleted":false,"title":"First","description":"A","action":"info"}]}}"""

    // A strict legal page first, with no legal URL.
    private val strictLegalEventApp = """{"id":1,"onBoarding":{"version":2,"strict_mode":true,"pages":[
        {"step":1,"deleted":false,"title":"Legal","description":"L","action":"legal"},
        {"step":2,"deleted":false,"title":"Done","description":"D","action":"info"}]}}"""

    /**
     * Builds the activity with an explicit intent that carries the JSON as a string extra; setup()
     * runs create, start and resume, so the page fragments can exist once it returns.
     */
    private fun start(app: String = eventApp) = Robolectric.buildActivity(
        OnBoardingActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), OnBoardingActivity::class.java)
            .putExtra(OnBoardingActivity.EVENT_APP, app)
    ).setup().get()

    /**
     * Page fragments are looked up by the tag "f" plus the item id, the tag ViewPager2's
     * FragmentStateAdapter gives them (the id equals the position by default); idling first lets
     * pending fragment transactions finish, so requireView has a view to return.
     */
    private fun OnBoardingActivity.shownTitle(): String {
        shadowOf(Looper.getMainLooper()).idle()
        val page = supportFragmentManager.findFragmentByTag("f" + viewPager.currentItem)!!
        return page.requireView().findViewById<TextView>(R.id.onboarding_page_title).text.toString()
    }

    @Test
    fun pagesSwipeInStepOrderAndTheLastOneFinishes() {
        val activity = start()
        // The JSON holds three pages and one is flagged deleted, so two remain, and the first one
        // shown is step 1 even though it is listed last.
        assertEquals(2, activity.viewPager.adapter!!.itemCount)
        assertEquals("First", activity.shownTitle())

        // Dragging left by 80% of the pager width passes the halfway point, so on release the
        // pager settles on the next page, index 1.
        activity.viewPager.beginFakeDrag()
        activity.viewPager.fakeDragBy(-activity.viewPager.width * 0.8f)
        activity.viewPager.endFakeDrag()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.viewPager.currentItem)
        assertEquals("Second", activity.shownTitle())

        // Second is the last page, so its button ends onboarding with FINISH_WITH_RESULT_OK
        // instead of moving on.
        val page = activity.supportFragmentManager.findFragmentByTag("f1")!!.requireView()
        page.findViewById<Button>(R.id.onboarding_button).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(OnBoardingActivity.FINISH_WITH_RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun skippingBeforeTheLastPageReportsSkip() {
        val activity = start()
        // Called only for its idle and fragment lookup, so page f0 has a view before the skip
        // control is clicked.
        activity.shownTitle()
        activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
            .findViewById<android.view.View>(R.id.skipOnboarding).performClick()
        assertTrue(activity.isFinishing)
        // Skip was pressed on page 0 of 2, so the result is FINISH_WITH_RESULT_SKIP, not the OK
        // code that the last page's button gives.
        assertEquals(OnBoardingActivity.FINISH_WITH_RESULT_SKIP, shadowOf(activity).resultCode)
    }

    @Test
    fun aSidewaysFlingOnTheStrictLegalPageAsksForAcceptance() {
        val activity = start(strictLegalEventApp)
        activity.shownTitle()
        val page = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView()
        // Touches go through the window's decor view in window coordinates, so the page's position
        // in the window is added to offsets measured inside the page.
        val at = IntArray(2).also { page.getLocationInWindow(it) }
        val y = at[1] + page.height * 0.9f
        val x = at[0] + page.width * 0.8f
        // Four events 20 ms apart move x left by 0, 20, 40 and 50% of the page width; on a 1000 px
        // page that is 800, 600, 400 and 300 px from its left edge, a fast leftward swipe 90% of
        // the way down.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.2f, MotionEvent.ACTION_MOVE to 0.4f, MotionEvent.ACTION_UP to 0.5f)
            .forEachIndexed { i, (action, part) ->
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, action, x - page.width * part, y, 0))
            }
        shadowOf(Looper.getMainLooper()).idle()
        // The ?. makes a missing dialog fail the assertion instead of throwing.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun theStrictLegalPageResumesDespiteABadLinkColourAndItsLinkOpensNothingWithoutAUrl() {
        // SyncManager.styling is shared static state; here settingsButtonColor holds a string that
        // is not a parseable colour, and the activity must still start and resume.
        SyncManager.styling = Gson().fromJson("""{"settingsButtonColor":"dark blue"}""", Styling::class.java)
        // Styling is reset in finally, so a failed start cannot leave the bad colour for later
        // tests in the same JVM.
        val activity = try { start(strictLegalEventApp) } finally { SyncManager.styling = null }
        activity.shownTitle()
        val link = activity.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<TextView>(R.id.onboarding_link)
        // The legal page shows its link even though strictLegalEventApp carries no legal URL.
        assertEquals(android.view.View.VISIBLE, link.visibility)
        link.performClick()
        // With no URL to open, clicking the link must start no activity at all.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
