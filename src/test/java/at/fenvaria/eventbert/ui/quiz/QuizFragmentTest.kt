/*
 * Quiz flows are tested in MainActivity on a synced StandInEvent. setUp syncs the event, takes the
 * quiz menu item's quizzes sorted by id and reads the collections from the database on a worker
 * thread. It then grants notification and fine-location permissions and builds the activity. Each
 * test navigates, then drives the screens through find(), click() and answer(), which idle the
 * main looper after every action. Location tests pass a fix into the service's callback or call
 * the proximity receiver directly. Permission tests revoke location and answer the request with
 * denials.
 */
package at.fenvaria.eventbert.ui.quiz

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.notification.LocationUpdatesForegroundService
import at.fenvaria.eventbert.notification.QuizProximityReceiver
import at.fenvaria.eventbert.ui.CollectionListFragment
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class QuizFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var event: StandInEvent
    /** The quizzes of the sample event's quiz menu item and its collections, as synced. */
    private lateinit var quizzes: ArrayList<Quiz>
    private lateinit var collections: ArrayList<Collection>
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        event = StandInEvent(context).sync()
        // Sorting by id gives the list a fixed order, so list positions 0 and 1 always name the
        // same quizzes.
        quizzes = ArrayList(SyncManager.menuList!!.first { it.menuItemHeader.type == "quiz" }.quiz!!.sortedBy { it.id })
        // The collections with their quizzes, as stored by the sync.
        kotlin.concurrent.thread { collections = ArrayList(DatabaseHandler.getDB().collectionDao().getAllCollections()) }.join()
        // Both permissions are granted up front. The denial tests withdraw fine location again on
        // their own.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION
        )
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = event.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches depth first, checking each fragment before its children, and returns the first
     * visible fragment of the given type. It returns null if none is found, so hidden fragments on
     * the back stack are skipped.
     */
    private fun <T : Fragment> find(type: Class<T>, fm: FragmentManager = activity.supportFragmentManager): T? {
        for (f in fm.fragments) {
            if (type.isInstance(f) && f.isVisible) return type.cast(f)
            find(type, f.childFragmentManager)?.let { return it }
        }
        return null
    }

    /**
     * The view of the quiz screen's current child, either the start page or a challenge; it fails
     * on !! if no quiz screen is visible.
     */
    private fun childView() = find(QuizFragment::class.java)!!.currentChildFragment!!.requireView()

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * The position doubles as the item id. getChildAt returns null for a row not laid out, and
     * performItemClick still runs the listener in that case.
     */
    private fun openFromList(list: ListView, position: Int) {
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        idle()
    }

    /** Answers the challenge on screen, returns the message shown and moves on. */
    private fun answer(choice: String? = null, text: String? = null): String {
        val view = childView()
        if (choice != null) {
            click(view.findViewById<RadioGroup>(R.id.challenge_choices).children.first { (it as RadioButton).text == choice })
        }
        if (text != null) view.findViewById<EditText>(R.id.challenge_answer).setText(text)
        click(view.findViewById(R.id.challenge_submit))
        val message = view.findViewById<TextView>(R.id.challenge_message).text.toString()
        click(view.findViewById(R.id.challenge_next))
        return message
    }

    /**
     * One right choice, one wrong text answer (after reading the hint) and one "Good guess" answer
     * must add up to "4 of 6 points", both on the result page and on the list row after going
     * back.
     */
    @Test
    fun listOpensQuizAndRightAndWrongAnswersGiveThePointsShownInResultAndList() {
        activity.navigateToQuizListFragment("Quiz", quizzes, 3L, 3, false)
        idle()
        val list = find(QuizListFragment::class.java)!!.requireView().findViewById<ListView>(R.id.quizListView)
        openFromList(list, 0)
        click(childView().findViewById(R.id.quiz_start_button))

        assertEquals("Right!", answer(choice = "Main hall"))
        click(childView().findViewById(R.id.challenge_hint_button))
        assertEquals("Hint: It is the capital of Austria.",
            childView().findViewById<TextView>(R.id.challenge_hint).text.toString())
        assertEquals("Not quite.", answer(text = "Graz"))
        assertEquals("Good guess!", answer(text = "4"))

        assertEquals("4 of 6 points", childView().findViewById<TextView>(R.id.quiz_start_result).text.toString())
        activity.onBackPressed()
        idle()
        val list2 = find(QuizListFragment::class.java)!!.requireView().findViewById<ListView>(R.id.quizListView)
        // Building the row with no convertView shows what the adapter's current data gives for the
        // first quiz.
        val row = list2.adapter.getView(0, null, list2)
        assertEquals("4 of 6 points", row.findViewById<TextView>(R.id.quiz_list_cell_progress).text.toString())
    }

    /**
     * With the navigation target stored under 3 before the list opens, the list must open that
     * quiz, Demo walk, by itself.
     */
    @Test
    fun followedQuizLinkOpensItsQuizFromTheList() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(QuizListFragment.QUIZ_LIST_NAVIGATION_TARGET, 3L).apply()
        activity.navigateToQuizListFragment("Quiz", quizzes, 3L, 3, false)
        idle()
        assertEquals("Demo walk", find(QuizFragment::class.java)!!.quiz!!.title)
    }

    @Test
    fun pausedQuizShowsInCollectionHeaderAndResumesWhereItStopped() {
        // The "all quizzes" entry of the collection list opens the quiz list, and the first quiz
        // is started there.
        activity.navigateToCollectionListFragment("Collections", collections, 4L, "top", 4, false)
        idle()
        click(find(CollectionListFragment::class.java)!!.requireView().findViewById(R.id.all_quizzes))
        openFromList(find(QuizListFragment::class.java)!!.requireView().findViewById(R.id.quizListView), 0)
        click(childView().findViewById(R.id.quiz_start_button))
        answer(choice = "Garden")

        // The toolbar's back arrow pauses the quiz at the second challenge.
        val toolbar = find(QuizFragment::class.java)!!.requireView().findViewById<Toolbar>(R.id.fragment_quiz_toolbar)
        // The toolbar's navigation arrow is its ImageButton child. Tapping it must return to the
        // start page, which then offers "Continue quiz".
        click(toolbar.children.first { it is ImageButton })
        assertEquals("Continue quiz", childView().findViewById<TextView>(R.id.quiz_start_button).text.toString())

        // Two back presses lead back to the collection list. Its header must hold a single row for
        // the paused quiz showing "1 of 2 challenges answered".
        activity.onBackPressed()
        idle()
        activity.onBackPressed()
        idle()
        val header = find(CollectionListFragment::class.java)!!.requireView()
            .findViewById<LinearLayout>(R.id.quiz_list_view_replacement)
        assertEquals(1, header.childCount)
        assertEquals("1 of 2 challenges answered",
            header.getChildAt(0).findViewById<TextView>(R.id.quiz_list_cell_progress).text.toString())

        // Tapping that row and continuing must resume at challenge 22, the one after the answered
        // challenge.
        click(header.getChildAt(0))
        click(childView().findViewById(R.id.quiz_start_button))
        val challenge = find(QuizFragment::class.java)!!.currentChildFragment as QuizChallengeFragment
        assertEquals(22L, challenge.getCurrentChallenge().id)
    }

    @Test
    fun reachingTheTargetOfALocationChallengePostsItsNotificationAndSolvesIt() {
        activity.navigateToQuizListFragment("Quiz", quizzes, 3L, 3, false)
        idle()
        // The quiz at list position 1 starts with its get-ready view. It must start
        // LocationUpdatesForegroundService with a stored intent whose DESTINATION_RANGE is 30.0.
        openFromList(find(QuizListFragment::class.java)!!.requireView().findViewById(R.id.quizListView), 1)
        click(childView().findViewById(R.id.quiz_start_button))
        assertEquals(View.VISIBLE, childView().findViewById<View>(R.id.challenge_get_ready).visibility)
        assertEquals(LocationUpdatesForegroundService::class.java.name,
            shadowOf(activity.application).nextStartedService.component!!.className)
        assertEquals(30.0, LocationServiceManager.loadLocationUpdatesIntent(context)!!
            .getDoubleExtra(LocationUpdatesForegroundService.DESTINATION_RANGE, 0.0), 0.0)

        // No fused location provider runs here: the fix is handed to the service's callback.
        val service = Robolectric.buildService(LocationUpdatesForegroundService::class.java).create().get()
        val callbackField = LocationUpdatesForegroundService::class.java.getDeclaredField("mLocationCallback")
        callbackField.isAccessible = true
        // The test feeds this fix as the one that reaches the challenge's target. The service must
        // then post its location notification titled Demo walk, and the challenge must report "You
        // found it!".
        val fix = Location("test").apply { latitude = 48.2083; longitude = 16.3739 }
        (callbackField.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(fix)))
        idle()

        val notificationManager = context.getSystemService(NotificationManager::class.java)
        assertEquals("Demo walk", shadowOf(notificationManager)
            .getNotification(LocationUpdatesForegroundService.NOTIFICATION_ID_LOCATION).extras.getString("android.title"))
        assertEquals("You found it!", childView().findViewById<TextView>(R.id.challenge_message).text.toString())
    }

    @Test
    fun enteringAnActiveRegionPostsTheQuizProximityNotification() {
        // onReceive is called directly with an entering proximity alert for challenge 31. The
        // notification must be posted under that same id, 31.
        QuizProximityReceiver().onReceive(context, Intent(QuizProximityReceiver.QUIZ_PROXIMITY_ALERT)
            .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)
            .putExtra(QuizProximityReceiver.CHALLENGE_ID, 31L)
            .putExtra(QuizProximityReceiver.GET_READY_MESSAGE, "Walk to the main entrance."))
        assertNotNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(31))
    }

    /** Starts the location quiz without the location permission and denies the request for it. */
    private fun denyLocationForTheLocationQuiz(askAgain: Boolean) {
        // The permission is denied, and setShouldShowRequestPermissionRationale sets whether the
        // system may still ask. The location quiz is then started, and every permission in its
        // request is answered as denied.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, askAgain)
        activity.navigateToQuizListFragment("Quiz", quizzes, 3L, 3, false)
        idle()
        openFromList(find(QuizListFragment::class.java)!!.requireView().findViewById(R.id.quizListView), 1)
        click(childView().findViewById(R.id.quiz_start_button))
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    @Test
    fun aLocationDeniedWhileTheSystemMayAskAgainIsExplained() {
        // When the system may ask again, the dialog shown must carry the location rationale text.
        denyLocationForTheLocationQuiz(askAgain = true)
        assertEquals(context.getString(R.string.quiz_location_permission_rationale),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aLocationDeniedForGoodOffersTheAppSettingsWhoseOkDoesNotMarkItBlocked() {
        // When the denial is final, the dialog's OK must open the app's details settings and must
        // not mark fine location as blocked.
        denyLocationForTheLocationQuiz(askAgain = false)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(generateSequence { shadowOf(activity.application).nextStartedActivity }.any { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        assertFalse(PreferenceHelper.isPermissionBlocked(Manifest.permission.ACCESS_FINE_LOCATION, context))
    }
}
