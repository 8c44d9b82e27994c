/*
 * Robolectric tests drive MainActivity's screens against a synced StandInEvent: each test syncs
 * the event, builds and starts the activity, then opens a screen through one of MainActivity's
 * navigate methods or by showing a dialog fragment. After that it drains the main looper and
 * checks views, the database, or the shadows' records of started activities, services and dialogs.
 * shown() reads the screen inside the ContainerFragment, so every navigation must be followed by
 * idle() before shown() is called. The event is synced in start() and stopped in stop(), so every
 * test begins from the same freshly synced sample.
 */
package at.fenvaria.eventbert.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.ListView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.StandInEvent
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.beacon.EVBBeaconService
import at.fenvaria.eventbert.data.Notification
import at.fenvaria.eventbert.data.menuitem.MenuItemContentCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemCollectionCrossReference
import at.fenvaria.eventbert.data.menuitem.MenuItemQuizCrossReference
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.notification.NotificationType
import at.fenvaria.eventbert.util.webview.FullscreenWebViewFragmentCallback
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Created and synced anew for every test in start(); stop() shuts it down after each one.
     */
    private lateinit var event: StandInEvent
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // The sync comes before the activity is built, so menuItem() and the quiz of menu items
        // below find SyncManager.menuList and the database already filled with the sample event.
        event = StandInEvent(ApplicationProvider.getApplicationContext()).sync()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = event.stop()

    /**
     * Matches the header type exactly, so "content" and "CONTENT" differ. A null menuList fails on
     * !!, and a type with no item throws NoSuchElementException.
     */
    private fun menuItem(type: String) = SyncManager.menuList!!.first { it.menuItemHeader.type == type }

    /**
     * Runs only the main-looper tasks that are already due; it does not move the clock forward,
     * unlike idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the block on a new thread and joins it, so database writes stay off the test thread and
     * are done when db() returns.
     */
    private fun db(block: () -> Unit) = thread { block() }.join()

    /**
     * The screen sits two levels down: the activity's container holds a ContainerFragment, and
     * that fragment's child manager reuses the same container id. The !! fails if no screen has
     * been navigated to yet.
     */
    private fun shown() = (activity.supportFragmentManager.findFragmentById(R.id.container_fragment) as ContainerFragment)
        .childFragmentManager.findFragmentById(R.id.container_fragment)!!

    /**
     * The recycler has no real window size here, so it is measured and laid out at 1080 by 2000 px
     * to bind view holders. A position not bound inside that area returns null and fails on !!.
     */
    private fun clickCell(recyclerId: Int, position: Int) {
        val recycler = shown().requireView().findViewById<RecyclerView>(recyclerId)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 2000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    /**
     * The content list is opened with the synced "content" item's pages; the cell at adapter
     * position 1 must open a ContentFragment whose web view last loaded content page 2.
     */
    @Test
    fun contentCellOpensItsPage() {
        activity.navigateToContentListFragment("Welcome", ArrayList(menuItem("content").content!!), null,
            1, 1, false, false, ContentListFragment.Companion.ListType.DEFAULT)
        idle()
        clickCell(R.id.agendaListRecyclerView, 1)
        val page = shown() as ContentFragment
        assertEquals("https://events.example/event.demo/content/2/", shadowOf(page.webView).lastLoadedUrl)
    }

    /**
     * Passes null for the quiz position argument; tapping the first collection cell must still
     * open the collection's page.
     */
    @Test
    fun collectionOpensItsPageAlsoWithoutQuizPosition() {
        activity.navigateToCollectionListFragment("Collections", ArrayList(menuItem("collection").collection!!), 4, null, 4, false)
        idle()
        clickCell(R.id.collection_list_recycler_view, 0)
        val page = shown() as ContentFragment
        assertEquals("https://events.example/event.demo/collection/1/", shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun moreListOpensEachMenuTypesScreen() {
        // The sample event's menu items from the fifth on, then its first four again (copies that
        // point at the same two pages, two quizzes and one collection), so that every type has a row
        // (favourites get none).
        val types = listOf("BLOG" to BlogFragment::class, "CALENDAR" to at.fenvaria.eventbert.ui.calendar.CalendarListFragment::class,
            "MAP" to MapFragment::class, "TIME_LINE" to at.fenvaria.eventbert.ui.timeline.TimelineFragmentCompose::class,
            "EXTERNAL" to ContentFragment::class, "ROOMS" to RoomsFragment::class,
            "MARKET_PLACE" to MarketPlaceListFragment::class, "CONTENT" to ContentListFragment::class,
            "AGENDA" to at.fenvaria.eventbert.ui.agenda.AgendaTabContainerFragment::class,
            "QUIZ" to at.fenvaria.eventbert.ui.quiz.QuizListFragment::class,
            "COLLECTION" to ContentFragment::class)
        // Copies every menu item at position 4 or lower with its id and position each raised by
        // 20, for example position 1 to position 21, so the copies list after the original items.
        // Each copy gets the same content, quiz and collection cross references as its source
        // item.
        db {
            val dao = DatabaseHandler.getDB().menuItemDao()
            for (item in SyncManager.menuList!!.filter { it.menuItemHeader.position <= 4 }) {
                val id = 20 + item.menuItemHeader.id
                dao.insert(item.menuItemHeader.copy(id = id, position = 20 + item.menuItemHeader.position))
                item.content?.forEach { dao.insert(MenuItemContentCrossReference(id, it.id)) }
                item.quiz?.forEach { dao.insert(MenuItemQuizCrossReference(id, it.id)) }
                item.collection?.forEach { dao.insert(MenuItemCollectionCrossReference(id, it.collectionHeader.id)) }
            }
        }
        // The More screen lists the menu items, including the copies just inserted.
        activity.navigateToMoreFragment(R.id.navigation_more.toLong(), R.id.navigation_more)
        idle()
        val more = shown() as MoreFragment
        // Types are upper-cased before comparing, so the rows must be exactly the eleven types
        // above, in that order, followed by one trailing SETTINGS row.
        val rows = more.listAdapter.menuItemList.map { it.menuItemHeader.type.uppercase() }
        assertEquals(types.map { it.first } + "SETTINGS", rows)
        // Each row is tapped in turn. Its screen must become the container's current fragment, and
        // the back stack is then popped so the More list is shown again before the next row is
        // tapped.
        for ((position, type) in rows.withIndex()) {
            // Looked up again on every pass rather than kept from before the loop.
            val container = activity.supportFragmentManager.findFragmentById(R.id.container_fragment) as ContainerFragment
            shown().requireView().findViewById<ListView>(R.id.moreMenuListView).performItemClick(null, position, 0)
            idle()
            // A position past the end of types is the SETTINGS row, so it expects
            // SettingsFragment.
            val expected = types.getOrNull(position)?.second ?: SettingsFragment::class
            // The row's type is the assertion message, so a failure names the row that opened the
            // wrong screen.
            assertEquals(type, expected, container.currentFragment!!::class)
            container.childFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Nothing idles between the click and the checks, so the sync flag, the fragment's flag and
     * the visible progress bar must all be set by the click itself.
     */
    @Test
    fun settingsReloadRunsAFullSync() {
        activity.navigateToSettingsFragment(R.id.navigation_settings.toLong(), R.id.navigation_settings, false)
        idle()
        val settings = shown() as SettingsFragment
        settings.requireView().findViewById<View>(R.id.tvReloadData).performClick()
        assertTrue(SyncManager.fullSyncInProgress)
        assertTrue(settings.reloadDataInProgress)
        assertEquals(View.VISIBLE, settings.requireView().findViewById<View>(R.id.reloadDataProgressBar).visibility)
    }

    /**
     * The event is given languages and the original event code is set before Settings opens. The
     * test waits for the language row, which appears only after the asynchronous load.
     */
    @Test
    fun settingsGetsItsOwnEventListWithNoJumpAndNoLanguageChooser() {
        event.withLanguages()
        PreferenceHelper.setOriginalEventCode("demo", activity)
        activity.navigateToSettingsFragment(R.id.navigation_settings.toLong(), R.id.navigation_settings, false)
        idle()
        val languageRow = shown().requireView().findViewById<View>(R.id.change_language_layout)
        StandInEvent.waitFor("language row shown") { languageRow.visibility == View.VISIBLE }
        // Moves the main-looper clock ahead by 5 seconds so that any delayed activity start would
        // already have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Takes started activities one by one until nextStartedActivity returns null, which
        // empties the shadow's queue.
        val started = generateSequence { shadowOf(activity).nextStartedActivity?.component?.className }.toList()
        assertFalse(EventLanguageChooserActivity::class.java.name in started)
        assertTrue(shown() is SettingsFragment)
    }

    /**
     * Three notifications are inserted, each a day later than the one before, so Note 3 is the
     * newest and its row sits at adapter position 1, right after its day header.
     */
    @Test
    fun inboxDeletesASwipedRowAndAllRows() {
        val dao = DatabaseHandler.getDB().notificationDao()
        for (i in 1..3) dao.insertAsync(Notification(0, Date(1_600_000_000_000L + i * 86_400_000L), "Note $i", "", null, null, null, NotificationType.PUSH))
        val inbox = NotificationInboxFragment.newInstance()
        inbox.show(activity.supportFragmentManager, "inbox")
        idle()
        val recycler = inbox.requireView().findViewById<RecyclerView>(R.id.notificationListView)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1080, 2000)
        // Rows: header, Note 3, header, Note 2, header, Note 1 (one day each).
        val helper = NotificationInboxFragment::class.java.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(inbox)
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        // Only Note 3 may be gone. The remaining rows are sorted before they are compared, so the
        // check does not depend on the order the DAO returns.
        assertEquals(listOf("Note 2", "Note 1"), dao.getAllNotificationsAsync().sortedDescending().map { it.title })

        // The delete-all button opens a confirmation dialog; its positive button must empty the
        // table and show the empty-state layout.
        inbox.requireView().findViewById<View>(R.id.delete_all_notification_fab).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(dao.getAllNotificationsAsync().isEmpty())
        assertEquals(View.VISIBLE, inbox.requireView().findViewById<View>(R.id.notification_inbox_empty_state_layout).visibility)
    }

    /**
     * The callback only records its argument. A link ending in /dismiss must be consumed, must
     * call the callback exactly once with refresh set to true, and must remove the dialog tagged
     * "web".
     */
    @Test
    fun webViewLinkEndingInDismissClosesTheDialog() {
        val calls = arrayListOf<Boolean>()
        val dialog = FullscreenWebViewFragment.newInstance("https://events.example/form/new",
            object : FullscreenWebViewFragmentCallback {
                override fun fullscreenWebViewFragmentCallback(refresh: Boolean) { calls.add(refresh) }
            })
        dialog.show(activity.supportFragmentManager, "web")
        idle()
        val webView = dialog.webView!!
        // WebResourceRequest is an interface, so it is implemented inline: it carries the dismiss
        // URL and fixed values for the other members, as for a main-frame GET made by a gesture.
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse("https://events.example/form/17/dismiss")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = mapOf()
        }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        idle()
        assertEquals(listOf(true), calls)
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("web"))
    }

    /**
     * SDK_INT is set to S_V2 by reflection so the settings code takes its path for versions below
     * Android 13. Turning the switch on raises a permission request that the test answers itself.
     */
    @Test
    fun indoorNavigationBelowAndroid13StartsBeaconTrackingOnceTheUserAllowsBluetoothAndLocation() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        activity.navigateToSettingsFragment(R.id.navigation_settings.toLong(), R.id.navigation_settings, false)
        idle()
        val switch = shown().requireView().findViewById<CompoundButton>(R.id.swIndoorNavigation)
        switch.performClick()
        // The user allows the rest; Android 12 has no notification permission and denies it.
        val request = shadowOf(activity).lastRequestedPermission
        // Everything requested except POST_NOTIFICATIONS is granted. For example, a request for
        // [A, B, POST_NOTIFICATIONS] gets the results [GRANTED, GRANTED, DENIED].
        val allowed = request.requestedPermissions.filter { it != Manifest.permission.POST_NOTIFICATIONS }
        // The shadow application is granted the same permissions, so later permission checks agree
        // with the results passed to onRequestPermissionsResult.
        shadowOf(activity.application).grantPermissions(*allowed.toTypedArray())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, request.requestedPermissions
            .map { if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
        idle()
        assertTrue(PreferenceHelper.getIndoorNavigationState(activity))
        assertTrue(switch.isChecked)
        assertTrue(generateSequence { shadowOf(activity.application).nextStartedService }.any { it.component!!.className == EVBBeaconService::class.java.name })
    }

    /**
     * Shows a FullscreenWebViewFragment with no callback and returns its web view once the looper
     * has run the dialog's setup.
     */
    private fun shownWebView(): WebView {
        val dialog = FullscreenWebViewFragment.newInstance("https://events.example/form/new", null)
        dialog.show(activity.supportFragmentManager, "web")
        idle()
        return dialog.webView!!
    }

    /**
     * CAMERA is granted first. The file chooser asks for images with capture enabled, and
     * onShowFileChooser must accept the request.
     */
    @Test
    fun aPhotoCancelledForAnUploadAnswersThePagesFileInput() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val webView = shownWebView()
        val answers = arrayListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = true
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it) }, params))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // A cancelled capture must answer the page's callback exactly once, with null.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), answers)
    }

    /**
     * The hit-test result decides what onCreateWindow does, and it returns false in both cases. An
     * image anchor starts nothing, while a tel: anchor must produce exactly one ACTION_VIEW intent
     * carrying that URI.
     */
    @Test
    fun aNewWindowForALinkWithoutTargetOpensNothingAndOneForAPhoneNumberGoesToThePhoneApp() {
        val webView = shownWebView()
        val chrome = shadowOf(webView).webChromeClient
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://events.example/logo.png"))
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "tel:+4312345"))
        assertFalse(chrome.onCreateWindow(webView, false, true, null))
        val started = generateSequence { shadowOf(activity.application).nextStartedActivity }.toList()
        assertEquals(listOf(Uri.parse("tel:+4312345")), started.filter { it.action == Intent.ACTION_VIEW }.map { it.data })
    }
}
