package at.fenvaria.eventbert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.util.SparseArray
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FcmUpdateCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.customtabs.ChromeCustomTab
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.ui.ContainerFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.ConfigUtils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView

@Suppress("ReplaceGetOrSet")
class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback,
    EventAppsSyncCallback, LicenseCheckCallback {
    var doInitialSync = false
    private var externalAgendaItem: Long? = null
    private var menuList = mutableListOf<MenuItem>()
    private var agendaItemList = mutableListOf<AgendaItem>()

    private var onBoardingResultLauncher: ActivityResultLauncher<Intent>? = null
    private var loginActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var eventChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var licenseActivitResultLauncher: ActivityResultLauncher<Intent>? = null
    private var fcmUpdateCallback: FcmUpdateCallback? = null
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var contentContainer: ConstraintLayout
    private var currentContainerFragment: ContainerFragment? = null
    /**
     * Set by the first successful menu sync.
     */
    var menuSynced = false // Check if the initial menu sync was successful
    var splashScreenAlreadyShown = false // If the splash screen was already checked and handled
    var onBoardingAlreadyShown = false // If the onboarding was already checked and handled
    var loginAlreadyShown = false // If the login was already checked and handled
    private var performedLicenseCheck = false
    private var rescheduleReminder = true

    // Saved fragment state per navigation item
    private var savedStateSparseArray = SparseArray<Fragment.SavedState>()
    /**
     * Home is the tab shown when no other tab has been selected.
     */
    private var currentSelectedItemId = R.id.navigation_home
    private var startEventChooserFromLicenseCheck = false
    private var showSplashScreenLogo = true

    // Event switch logic
    private var eventSwitchInProgress = false

    //App link
    private var appLinkTargetItemId: Long? = null
    private var appLinkTargetMenuItemId: Int? = null

    /**
     * Each retry type re-runs the step that failed. The combined FCM and full-sync type starts
     * again from the license check.
     */
    private val offlineCallback = object : OfflineScreenDialogFragment.OfflineScreenCallback {
        override fun onRetry(retryType: String) {
            if (retryType == OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL) {
                // A full retry reuses the current valid token, skips the master-data part and
                // suppresses the toast.
                SyncManager.startFullSync(
                    this@MainActivity, SyncManager.getValidToken(this@MainActivity),
                    isMasterdataSync = false,
                    isSuppressToast = true
                )
            } else if (retryType == OfflineScreenDialogFragment.RETRY_SYNC_APPS) {
                SyncManager.syncEventCodes(this@MainActivity)
            } else if (retryType == OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FCM_AND_FULL_SYNC) {
                checkLicense()
            }
        }
    }

    // Customtabs
    lateinit var customTabHelper: ChromeCustomTab
    lateinit var customTabIntent: CustomTabsIntent
    lateinit var builder: CustomTabsIntent.Builder

    lateinit var toolbar: Toolbar
    lateinit var toolbarTitle: TextView


    /**
     * Bottom-bar selection handler. Returning true marks the tapped item as selected and false
     * leaves the selection as it was. Each menu entry is matched by comparing its header id with
     * the bar item's id as a Long.
     */
    private val mOnNavigationItemSelectedListener = NavigationBarView.OnItemSelectedListener { item ->
        Log.d(javaClass.simpleName, "menu navigation to: ${item.title}/${item.itemId}")
        val eventAction = getString(R.string.fa_menuItem_selected)
        var position = -1L
        // position is the tapped entry's index after sorting by header position, or -1 when the
        // list is empty or nothing matches. For header positions 5, 2, 9 the sorted order is 2, 5,
        // 9, so the entry with position 9 is logged as 2. The loop does not stop early, so the
        // last match wins.
        if(menuList.isNotEmpty()){
            val orderedMenuItems = menuList.sortedBy { it.menuItemHeader.position }
            for(menuItem in orderedMenuItems){
                if(menuItem.menuItemHeader.id == item.itemId.toLong()){
                    position = orderedMenuItems.indexOf(menuItem).toLong()
                }
            }
        }
        when (item.itemId) {
            R.id.navigation_more -> {
                logFirebaseEvent(eventAction, item.itemId.toLong(), item.title.toString(), position = position)
                // The More tab passes its own resource id as both the menu id and the item id.
                navigateToMoreFragment(R.id.navigation_more.toLong(), item.itemId)
                return@OnItemSelectedListener true
            }
            // Navigates up, then falls through to return false so the item is not marked as
            // selected.
            android.R.id.home -> {
                // Handle back button event
                NavUtils.navigateUpFromSameTask(this)
            }
            R.id.navigation_settings -> {
                logFirebaseEvent(eventAction, item.itemId.toLong(), item.title.toString(), position = position)
                navigateToSettingsFragment(R.id.navigation_settings.toLong(), item.itemId, false)
                return@OnItemSelectedListener true
            }
            else -> {
                // Loop through MenuItems and handle the navigation based on the item type
                for(menuItem in menuList){
                    if(item.itemId.toLong() == menuItem.menuItemHeader.id){
                        logFirebaseEvent(eventAction, menuItem.menuItemHeader.id, menuItem.menuItemHeader.title, position = position)
                        // The type is upper-cased before it is compared with the enum names, so
                        // the server's casing does not matter. A type with no branch here
                        // navigates nowhere but still returns true.
                        when (menuItem.menuItemHeader.type.uppercase()) {
                            SyncManager.MenuItemTypes.CONTENT.name -> {
                                // If there is only one content, open it instead of a category view
                                if (menuItem.content!!.size != 1 && menuItem.menuItemHeader.url == null) {
                                    if (menuItem.content!!.size > 1) {
                                        navigateToContentListFragment(
                                            menuItem.menuItemHeader.title,
                                            ArrayList(menuItem.content!!),
                                            menuItem.menuItemHeader.headerImg,
                                            menuItem.menuItemHeader.id,
                                            item.itemId,
                                            menuItem.menuItemHeader.disable_pull_to_refresh,
                                            false,
                                            ContentListFragment.Companion.ListType.DEFAULT)
                                    }
                                }
                                else {
                                    val url = urlFromMenuItem(menuItem)
                                    if (url != null) {
                                        navigateToContentFragment(
                                            menuItem.menuItemHeader.title,
                                            url,
                                            menuItem.menuItemHeader.id,
                                            item.itemId,
                                            null,
                                            menuItem.menuItemHeader.disable_pull_to_refresh,
                                            false)
                                    }
                                }
                            }
                            SyncManager.MenuItemTypes.QUIZ.name -> {
                                // A list view is used only for more than one quiz. Zero or one
                                // quiz is handed to the single quiz fragment as the whole list.
                                if(menuItem.quiz?.size != null && menuItem.quiz!!.size > 1){
                                    navigateToQuizListFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        item.itemId,
                                        false)
                                }
                                else {
                                    navigateToQuizFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        item.itemId,
                                        false)
                                }
                            }
                            SyncManager.MenuItemTypes.AGENDA.name -> {
                                navigateToAgendaFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    item.itemId)
                            }
                            SyncManager.MenuItemTypes.MAP.name -> {
                                navigateToMapFragment(menuItem.menuItemHeader.id, item.itemId, false)
                            }
                            SyncManager.MenuItemTypes.EXTERNAL.name -> {
                                // A null or empty url opens nothing. The final true passed below
                                // is the only difference from the CONTENT call.
                                menuItem.menuItemHeader.url?.let {
                                    if (it.isNotEmpty()) {
                                        navigateToContentFragment(
                                            menuItem.menuItemHeader.title,
                                            it,
                                            menuItem.menuItemHeader.id,
                                            item.itemId,
                                            null,
                                            menuItem.menuItemHeader.disable_pull_to_refresh,
                                            false,
                                            true)
                                    }
                                }
                            }
                            SyncManager.MenuItemTypes.COLLECTION.name -> {
                                // If there are more than one collections navigate to the list
                                if(menuItem.collection != null && menuItem.collection?.size!! > 1){
                                    navigateToCollectionListFragment(menuItem.menuItemHeader.title,
                                        menuItem.collection!!,
                                        menuItem.menuItemHeader.id,
                                        menuItem.menuItemHeader.quiz_position,
                                        item.itemId,
                                        false)
                                }
                                else {
                                    // Else load the collection directly
                                    val url = urlFromMenuItem(menuItem)
                                    if (url != null) {
                                        navigateToContentFragment(
                                            menuItem.menuItemHeader.title,
                                            url, menuItem.menuItemHeader.id,
                                            item.itemId,
                                            menuItem.collection!![0].collectionHeader.id,
                                            menuItem.menuItemHeader.disable_pull_to_refresh,
                                            false)
                                    }
                                }
                            }
                            SyncManager.MenuItemTypes.ROOMS.name -> {
                                navigateToRoomListFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    menuItem.menuItemHeader.headerImg,
                                    item.itemId,
                                    false
                                )

                            }
                            SyncManager.MenuItemTypes.BLOG.name -> {
                                // Start blog list or single blog fragment
                                if (menuItem.blog != null && menuItem.blog!!.size > 1) {
                                    navigateToBlogListFragment(menuItem.menuItemHeader.title, menuItem.blog!!,
                                        menuItem.menuItemHeader.id, item.itemId, false)
                                }
                                else {
                                    if (!menuItem.blog.isNullOrEmpty()) {
                                        navigateToBlogFragment(
                                            menuItem.menuItemHeader.title,
                                            menuItem.blog!!.first(),
                                            menuItem.menuItemHeader.id,
                                            item.itemId,
                                            menuItem.menuItemHeader.headerImg,
                                            false)
                                    }
                                }
                            }
                            SyncManager.MenuItemTypes.CALENDAR.name -> {
                                Log.d(javaClass.simpleName, "Start calendar list fragment")
                                navigateToCalendarListFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.calendar!!,
                                    menuItem.menuItemHeader.id,
                                    item.itemId,
                                    false)
                            }
                            SyncManager.MenuItemTypes.TIME_LINE.name -> {
                                navigateToTimeLineFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    item.itemId,
                                    menuItem.menuItemHeader.time_line,
                                    false)
                            }
                        }
                        // Returned once an entry matches, even when its branch opened nothing.
                        return@OnItemSelectedListener true
                    }
                }
                // No menu entry has this id, so the selection is left unchanged.
                return@OnItemSelectedListener false
            }
        }
        return@OnItemSelectedListener false
    }

    /**
     * Every broadcast refreshes the toolbar badge. The intent's contents are not read.
     */
    private var fcmUpdateReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            updateNotificationBadgeInToolbar()
        }
    }

    companion object {
        /**
         * Read once, when the companion object is first used, from the build flavor's properties.
         */
        val BASE_URL = ConfigUtils.getFlavorProperty(ConfigUtils.BASE_URL)
        const val SAVED_STATE_CONTAINER_KEY = "container_key"
        const val SAVED_STATE_CURRENT_TAB_KEY = "current_tab_key"
        const val COOKIE_STORE_NAME = "eventbert_cookie_store"
        /**
         * Result and request codes have to stay distinct from any other codes this activity
         * handles.
         */
        const val ONBOARDING_RESULT_CODE = 2
        const val ONBOARDING_ALREADY_SHOWN = "onboarding_already_shown"
        const val SAVED_ONBOARDING_VERSION = "onboarding_version"
        const val EVENT_CHOOSER_REQUEST_CODE = 1
    }
}
