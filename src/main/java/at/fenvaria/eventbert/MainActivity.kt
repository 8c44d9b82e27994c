/*
 * Runs the app's main screen: on creation it opens the local database, installs a persistent
 * cookie handler, and then either opens the event chooser or shows the splash screen and starts a
 * license check. A valid license leads to an FCM token update, then to an event-app sync or a full
 * sync, whose callbacks rebuild the bottom navigation from the database and apply the styling;
 * failures fall back to stored data or to an offline dialog. A tab tap saves the outgoing
 * fragment's state and swaps in a ContainerFragment chosen by the menu item's type. Deep links and
 * notification intents are parsed in onResume and after a sync, and the tab they point to is
 * selected once the menu exists. Much of the state lives in the shared SyncManager and in the
 * default shared preferences, so the order of launchers, sync callbacks and lifecycle methods
 * matters.
 */
package at.fenvaria.eventbert

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.NavUtils
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FcmUpdateCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.beacon.BeaconServiceStopReceiver
import at.fenvaria.eventbert.beacon.EVBBeaconService
import at.fenvaria.eventbert.customtabs.ChromeCustomTab
import at.fenvaria.eventbert.customtabs.CustomTabsHelper
import at.fenvaria.eventbert.data.Collection
import at.fenvaria.eventbert.data.ContentObject
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.Quiz
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.MyFirebaseMessagingService
import at.fenvaria.eventbert.notification.ProximityNotificationUtils
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.ui.ContainerFragment
import at.fenvaria.eventbert.ui.ContentListFragment
import at.fenvaria.eventbert.ui.EventChooserActivity
import at.fenvaria.eventbert.ui.EventChooserListActivity
import at.fenvaria.eventbert.ui.EventLanguageChooserActivity
import at.fenvaria.eventbert.ui.FullscreenWebViewFragment
import at.fenvaria.eventbert.ui.NotificationInboxFragment
import at.fenvaria.eventbert.ui.agenda.AgendaFragment
import at.fenvaria.eventbert.ui.license.LicenseActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.FirebaseUtils
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.WebkitCookieManagerProxy
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils
import com.bumptech.glide.Glide
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import java.net.CookieHandler
import java.net.CookieManager as JavaNetCookieManager
import java.net.CookiePolicy
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Properties
import net.gotev.cookiestore.SharedPreferencesCookieStore
import retrofit2.Call
import retrofit2.Response

/**
 * Hosts the bottom navigation and reacts to full-sync, event-app sync and license callbacks. It
 * rebuilds the menu and styling from the sync results or from the database.
 *
 * Hosts one ContainerFragment per menu item, tagged with the menu item id as a string, and records
 * fragment state per action id.
 */
@Suppress("ReplaceGetOrSet")
class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback,
    EventAppsSyncCallback, LicenseCheckCallback {
    /**
     * Set true in onStop when an event code is configured, and set false in onCreate, in onStart
     * while a quiz is in progress, after onboarding and after a language choice; setDoInitialSync
     * lets other classes set it as well.
     */
    private var doInitialSync: Boolean = false
    /**
     * Holds the agenda item id from a deep link's query parameter, taken only from intents that do
     * not carry the used extra set to true.
     */
    private var externalAgendaItem: Long? = null
    /**
     * Filled by initMenu from the database and kept sorted by position. The item-selected listener
     * and navigateToAppLinkTarget look items up here, so both find nothing until initMenu has run
     * once.
     */
    private var menuList: List<MenuItem> = arrayListOf()
    private var agendaItemList = mutableListOf<AgendaItem>()

    /**
     * All five launchers are registered in onCreate. Every launch goes through a null-checking
     * call, so a launch attempted before registration does nothing rather than throwing.
     */
    private var onBoardingResultLauncher: ActivityResultLauncher<Intent>? = null
    private var loginActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var eventChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var licenseActivitResultLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * A new object is created on every acquireTokenAndUpdateFCM call and registered with
     * SyncManager. It deregisters itself after a successful update, and onDestroy and
     * onFullSyncSuccess deregister it too.
     */
    private var fcmUpdateCallback: FcmUpdateCallback? = null
    /**
     * Assigned in onCreate after setContentView; showBottomNavigationView and
     * hideBottomNavigationView check isInitialized and do nothing before that.
     */
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var contentContainer: ConstraintLayout
    /**
     * The last ContainerFragment installed by a navigateTo method or by refreshQuizFragment.
     * addChildFragment pushes child screens into it only while it is attached.
     */
    private var currentContainerFragment: ContainerFragment? = null
    var menuSynced = false // Check if the initial menu sync was successful
    var splashScreenAlreadyShown = false // If the splash screen was already checked and handled
    var onBoardingAlreadyShown = false // If the onboarding was already checked and handled
    var loginAlreadyShown = false // If the login was already checked and handled
    /**
     * Set after a valid license check or an OK result from the license screen; onResume only logs
     * it.
     */
    private var performedLicenseCheck = false
    /**
     * Lets rescheduleReminder run its work at most once per activity instance.
     */
    private var rescheduleReminder = true

    /**
     * Saved fragment states, keyed by the Int action id. Fragment tags use menuItemId as a string
     * instead. A null value means no state was recorded for that action because its
     * fragment already existed. The states are kept across tab switches until
     * resetSavedFragmentStates.
     */
    private var savedStateSparseArray =
        SparseArray<Fragment.SavedState?>()
    /**
     * Action id of the tab whose fragment is in the container. savedFragmentState files the
     * outgoing fragment's state under this key before overwriting it with the new action id, so
     * the first save after launch goes under the home item id.
     */
    private var currentSelectedItemId = R.id.navigation_home
    /**
     * Set when the license screen returns RESULT_EVENT_SWITCH. The event chooser is then opened by
     * the next onResume rather than from inside the result callback, and the flag is cleared
     * there.
     */
    private var startEventChooserFromLicenseCheck = false
    /**
     * True until hideSplashScreen's delayed task runs. onFullSyncSuccess reads it so that a
     * styling sync without a login url skips the onboarding and splash steps once the splash is
     * gone. onDestroy sets it back to true.
     */
    private var showSplashScreenLogo = true

    // Event switch logic
    private var eventSwitchInProgress = false

    //App link
    private var appLinkTargetItemId: Long? = null
    /**
     * Bottom-navigation item id queued by navigateToAppLinkTarget when navigation is deferred.
     * Whichever of hideSplashScreen, onResume, checkForAppLinkNavigationTarget or
     * onFullSyncFailure sees it first selects it and sets it back to null, so each target is used
     * once.
     */
    private var appLinkTargetMenuItemId: Int? = null

    /**
     * Maps the retry type chosen in the offline dialog to the step that failed: a full sync with
     * the stored token and no toast, an event-code sync, or, for the FCM-and-sync type, the whole
     * chain again starting with the license check.
     */
    private val offlineCallback = object : OfflineScreenDialogFragment.OfflineScreenCallback {
        override fun onRetry(retryType: String) {
            if (retryType == OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL) {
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
     * Handles bottom-navigation taps. It first finds the tapped item's index among the menu items
     * sorted by position, for the analytics event; the fixed more and settings entries normally
     * keep -1 because their resource ids are not menu item ids. Then it routes: the fixed ids go
     * straight to their containers, any other id is matched against menuList and dispatched on its
     * type. Returning true lets the view mark the item as selected; false leaves the old
     * selection.
     */
    private val mOnNavigationItemSelectedListener = NavigationBarView.OnItemSelectedListener { item ->
        Log.d(javaClass.simpleName, "menu navigation to: ${item.title}/${item.itemId}")
        val eventAction = getString(R.string.fa_menuItem_selected)
        var position = -1L
        if(menuList.isNotEmpty()){
            // Example: three items with positions 5, 1 and 3 sort to 1, 3, 5, so tapping the item
            // with position 5 logs index 2.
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
                navigateToMoreFragment(R.id.navigation_more.toLong(), item.itemId)
                return@OnItemSelectedListener true
            }
            // initMenu never adds this id; if it arrives anyway, up navigation runs and the
            // listener returns false at its end.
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
                    // initMenu adds each item with its header id converted to Int, so the tapped
                    // Int id is widened back to Long to compare it.
                    if(item.itemId.toLong() == menuItem.menuItemHeader.id){
                        logFirebaseEvent(eventAction, menuItem.menuItemHeader.id, menuItem.menuItemHeader.title, position = position)
                        // The stored type is upper-cased to match the enum constant names whatever
                        // its case. A type without a branch here, such as favourites, still ends
                        // in return true, so the tap is accepted with no navigation.
                        when (menuItem.menuItemHeader.type.uppercase()) {
                            SyncManager.MenuItemTypes.CONTENT.name -> {
                                // If there is only one content, open it instead of a category view
                                if (menuItem.content?.size != 1 && menuItem.menuItemHeader.url == null) {
                                    if ((menuItem.content?.size ?: 0) > 1) {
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
                                    // urlFromMenuItem prefers the header url and otherwise takes
                                    // the first content's url, so a single content opens its own
                                    // page.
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
                                // A list view is used only for more than one quiz. One quiz is
                                // handed to the single quiz fragment as the whole list; none
                                // opens nothing.
                                if(menuItem.quiz?.size != null && menuItem.quiz!!.size > 1){
                                    navigateToQuizListFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        item.itemId,
                                        false)
                                }
                                else if (!menuItem.quiz.isNullOrEmpty()) {
                                    navigateToQuizFragment(
                                        menuItem.menuItemHeader.title,
                                        ArrayList(menuItem.quiz!!),
                                        menuItem.menuItemHeader.id,
                                        item.itemId,
                                        false)
                                }
                            }
                            // Agenda items are not passed in; the container receives only the
                            // title, menu item id and action id.
                            SyncManager.MenuItemTypes.AGENDA.name -> {
                                navigateToAgendaFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    item.itemId)
                            }
                            SyncManager.MenuItemTypes.MAP.name -> {
                                navigateToMapFragment(menuItem.menuItemHeader.id, item.itemId, false)
                            }
                            // External links open only when the header url is present and not
                            // empty; the trailing true marks the content fragment as an external
                            // link.
                            SyncManager.MenuItemTypes.EXTERNAL.name -> {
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
                                        ArrayList(menuItem.collection!!),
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
                                            menuItem.collection?.firstOrNull()?.collectionHeader?.id,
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
                                    navigateToBlogListFragment(menuItem.menuItemHeader.title, ArrayList(menuItem.blog!!),
                                        menuItem.menuItemHeader.id, item.itemId, false)
                                }
                                else {
                                    if (!menuItem.blog.isNullOrEmpty()) {
                                        // A single blog is opened by its only id, together with
                                        // the header image.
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
                                // Calendar ids are always passed as a list to the list screen,
                                // whatever their count.
                                navigateToCalendarListFragment(
                                    menuItem.menuItemHeader.title,
                                    ArrayList(menuItem.calendar!!),
                                    menuItem.menuItemHeader.id,
                                    item.itemId,
                                    false)
                            }
                            SyncManager.MenuItemTypes.TIME_LINE.name -> {
                                // The header's time_line value is passed as the timeline id; a
                                // posting target left by a timeline deep link is added inside
                                // navigateToTimeLineFragment.
                                navigateToTimeLineFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    item.itemId,
                                    menuItem.menuItemHeader.time_line,
                                    false)
                            }
                            SyncManager.MenuItemTypes.MARKET_PLACE.name -> {
                                // The market place ids are read from the database DAO at tap time,
                                // not taken from the menu item.
                                navigateToMarketPlaceListFragment(
                                    menuItem.menuItemHeader.title,
                                    menuItem.menuItemHeader.id,
                                    item.itemId,
                                    DatabaseHandler.getDB().marketPlaceDao().getAllMarketPlaceIdsAsync(),
                                    false)
                            }
                        }
                        // Returned after the first id match, whether or not the type had a branch
                        // above.
                        return@OnItemSelectedListener true
                    }
                }
                // No menu item carries the tapped id, so the selection is refused.
                return@OnItemSelectedListener false
            }
        }
        return@OnItemSelectedListener false
    }

    /**
     * Registered for the local broadcast action update_intent from onStart to onStop; each
     * broadcast only refreshes the unread badge in the toolbar.
     */
    private var fcmUpdateReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            updateNotificationBadgeInToolbar()
        }
    }

    // Called as getMenuList() and setDoInitialSync(...) from other files; the properties stay
    // private so that no accessor with the same JVM name is generated.
    fun getMenuList(): List<MenuItem> = menuList

    fun setDoInitialSync(value: Boolean) { doInitialSync = value }

    /**
     * BASE_URL is read from the flavor configuration when the class is initialized; getCurrentUrl
     * uses it when no host is stored.
     */
    companion object {
        val BASE_URL = ConfigUtils.getFlavorProperty(ConfigUtils.BASE_URL)
        const val SAVED_STATE_CONTAINER_KEY = "container_key"
        const val SAVED_STATE_CURRENT_TAB_KEY = "current_tab_key"
        const val COOKIE_STORE_NAME = "eventbert_cookie_store"
        const val ONBOARDING_RESULT_CODE = 2
        /**
         * Preference flag set true when onboarding finishes and reset to false at every successful
         * full sync. checkIntent handles ACTION_VIEW links only when this is true or onboarding is
         * not due.
         */
        const val ONBOARDING_ALREADY_SHOWN = "onboarding_already_shown"
        /**
         * Preference key for the last onboarding version the user finished;
         * checkIfShouldShowOnboarding reads it with -1 as the value for none.
         */
        const val SAVED_ONBOARDING_VERSION = "onboarding_version"
        const val EVENT_CHOOSER_REQUEST_CODE = 1
    }

    /**
     * Builds the API base from the stored current_host_url, or BASE_URL when that preference is
     * missing or empty, followed by the flavor path from SyncManager and a trailing slash.
     * Example: a stored host "h/" and a flavor path "x" give "h/x/".
     */
    fun getCurrentUrl(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val currentHost = prefs.getString("current_host_url", "")
        val baseUrl = if (currentHost.isNullOrEmpty()) BASE_URL else currentHost
        return baseUrl + SyncManager.getFlavorUrl(context) + "/"
    }

    /**
     * Chooses the url to open for a menu item in priority order: the header url, then the first
     * content's url, then, for the type written exactly as lower-case collection, the first
     * collection's url. An empty content or collection list counts as absent, and null means none
     * applied.
     */
    private fun urlFromMenuItem(menuItem: MenuItem): String? {
        if (menuItem.menuItemHeader.url != null) {
            return menuItem.menuItemHeader.url
        }
        if (menuItem.content != null && menuItem.content!!.isNotEmpty()) {
            return menuItem.content!![0].contentUrl
        }
        if (menuItem.menuItemHeader.type == "collection" && menuItem.collection != null && menuItem.collection!!.isNotEmpty()) {
            return menuItem.collection!![0].collectionHeader.contentCollectionUrl
        }
        return null
    }

    /**
     * Runs after the login activity returns, reading the web view cookies stored for the styling's
     * login url. It only logs and changes no state; the count is the number of semicolon-separated
     * parts, so one cookie gives 1 and no cookie string gives 0.
     */
    private fun parseCookies() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        val cookies: String? = cookieManager.getCookie(SyncManager.styling?.eventApp?.login_url)
        // only the number of cookies is logged, their values may hold session data
        Log.d(this@MainActivity.javaClass.simpleName, "Cookie count: " + (cookies?.split(";")?.size ?: 0))
    }

    private fun onLoginResult(result: ActivityResult) {
        parseCookies()
    }

    /**
     * Launches the onboarding activity with the event app serialized to JSON and three styling
     * colors, and hides the main layout until onBoardingResult shows it again. The
     * returning-from-onboarding preference and onBoardingAlreadyShown are set before the checks,
     * so they stay set even when onboarding is then skipped because the styling has no onboarding
     * object.
     */
    private fun showOnBoarding(styling: Styling) {
        PreferenceHelper.setIsReturningFromOnboardingShown(true, this)
        onBoardingAlreadyShown = true
        styling.eventApp?.onBoarding?.let { onboardingInfo ->
            // only an explicitly empty page list skips the onboarding
            if(onboardingInfo.pages?.isEmpty() == true) {
                Log.d(this.javaClass.simpleName, "Onboarding not set, won't show onboarding")
                return
            }
        } ?: run {
            Log.d(this.javaClass.simpleName, "Onboarding not set, won't show onboarding")
            return
        }

        val intent = Intent(this.applicationContext, OnBoardingActivity::class.java)
        val gson = Gson()
        val eventApp = gson.toJson(styling.eventApp)
        this.findViewById<ConstraintLayout>(R.id.main_layout).visibility = View.INVISIBLE
        intent.putExtra(OnBoardingActivity.EVENT_APP, eventApp)
        intent.putExtra(OnBoardingActivity.ONBOARDING_BACKGROUND_COLOR, styling.onboardingBackgroundColor)
        intent.putExtra(OnBoardingActivity.ONBOARDING_TITLE_COLOR, styling.onboardingTitleColor)
        intent.putExtra(OnBoardingActivity.ONBOARDING_TEXT_COLOR, styling.onboardingTextColor)

        // An IllegalStateException from launch is printed and swallowed, so the caller continues
        // as if onboarding had been shown.
        try {
            onBoardingResultLauncher?.launch(intent)
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    // Callback for finished onboarding
    private fun onBoardingResult(result: ActivityResult) {
        // Runs whatever the result code: it marks onboarding as shown, clears the returning flag
        // and makes the main layout visible again. Only FINISH_WITH_RESULT_OK stores the viewed
        // version, so any other result keeps the old version and the same onboarding is offered
        // again later. Finally the first tab is selected when the menu already has entries, which
        // runs the navigation listener.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        doInitialSync = false

        pref.edit().putBoolean(ONBOARDING_ALREADY_SHOWN, true).apply()
        PreferenceHelper.setIsReturningFromOnboardingShown(false, this)

        this.findViewById<ConstraintLayout>(R.id.main_layout).visibility = View.VISIBLE

        if (result.resultCode == OnBoardingActivity.FINISH_WITH_RESULT_OK) {
            saveViewedOnBoardingVersion()
        }

        // Without this check getItem(0) would be called on an empty menu before initMenu has run.
        if (bottomNavigationView.menu.size() != 0) {
            try {
                this.bottomNavigationView.selectedItemId = bottomNavigationView.menu.getItem(0).itemId
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Shows the splash layout and hides the main layout. The logo and background color come from
     * the in-memory styling, or from the database styling when the in-memory one has either field
     * null. When neither source has both values, the window background drawable of the flavor's
     * theme becomes the logo and the splash background is left unchanged.
     */
    private fun showSplashScreen(duration: Long = 3000) {
        var styling: Styling? = SyncManager.styling
        val layout: ConstraintLayout = findViewById(R.id.splashscreen)
        val logoImageView: ImageView = findViewById(R.id.splashscreen_logo)
        val mainLayout: ConstraintLayout = findViewById(R.id.main_layout)

        // Only null values trigger the database lookup; empty strings pass this check and then
        // lead to the default-logo branch below.
        if (styling == null || styling.splashScreenLogo == null || styling.splashScreenBackgroundColor == null) {
            styling = DatabaseHandler.getStylingObject(this)
        }

        if (styling == null || styling.splashScreenLogo.isNullOrEmpty() || styling.splashScreenBackgroundColor.isNullOrEmpty()) {
            Log.d(this.javaClass.simpleName, "Splashscreen not found")
            try {
                // use the window background drawable of the flavor's style as default logo
                val flavor = ConfigUtils.getFlavorProperty(ConfigUtils.PRODUCT_FLAVOR)
                val styles: TypedArray = this@MainActivity.obtainStyledAttributes(
                    ConfigUtils.getStyleByFlavorName(flavor!!), intArrayOf(android.R.attr.windowBackground)
                )
                // The theme attribute resolves to a resource path string; its last segment without
                // the .xml suffix is used as the drawable name. Example: a path ending in
                // drawable/splash.xml yields splash.
                val drawableResourceName: String? =
                    styles.getString(0)?.split("/")?.last()?.removeSuffix(".xml")
                // getIdentifier returns 0 when no drawable of that name exists in this package.
                logoImageView.setImageResource(
                    this.resources.getIdentifier(
                        drawableResourceName,
                        "drawable",
                        this.packageName
                    )
                )
                styles.recycle()
            } catch (ex: Exception) {
                Log.d(this.javaClass.simpleName, "could not set default logo as splashscreen")
                ex.printStackTrace()
            }
        } else {
            Glide.with(this)
                .load(styling.splashScreenLogo)
                .centerInside()
                .into(logoImageView)
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
            // IllegalArgumentException for anything else.
            layout.setBackgroundColor(Color.parseColor(styling.splashScreenBackgroundColor))
        }

        layout.visibility = View.VISIBLE
        mainLayout.visibility = View.GONE
    }

    /**
     * Posts to the main looper so that after the delay, 1500 ms by default, the splash is hidden
     * and the container and main layout are shown. An app-link target queued while the splash was
     * up is selected at that moment and cleared. Setting showSplashScreenLogo to false makes later
     * styling syncs without a login url skip the splash and onboarding steps.
     */
    private fun hideSplashScreen(delay: Long = 1500) {
        val activity = this
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            val layout: ConstraintLayout = activity.findViewById(R.id.splashscreen)
            val mainLayout: ConstraintLayout = activity.findViewById(R.id.main_layout)

            layout.visibility = View.GONE
            activity.findViewById<ConstraintLayout>(R.id.container).visibility = View.VISIBLE
            mainLayout.visibility = View.VISIBLE

            if (activity.appLinkTargetMenuItemId != null) {
                Log.d(activity.javaClass.simpleName, "Navigate to AppLink")

                activity.bottomNavigationView.selectedItemId = activity.appLinkTargetMenuItemId!!
                activity.appLinkTargetMenuItemId = null
            }

            activity.showSplashScreenLogo = false
        }, delay)
    }

    /**
     * Order matters here: the theme is set before super.onCreate, cookies and the database are
     * prepared before any sync can start, the result launchers are registered during creation as
     * the activity result API requires, and the sync callbacks are registered after setContentView
     * so their handlers can find the views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this.javaClass.simpleName, "onCreate")
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        doInitialSync = false

        val activityContext = this

        // For a whitelabel build the original event code is taken from the build configuration;
        // onEventAppsSyncSuccess later matches the returned event apps against it.
        if (PreferenceHelper.isWhitelabelApp(activityContext)) {
            PreferenceHelper.setOriginalEventCodeFromBuildConfig(activityContext)
        }
        BigImageViewer.initialize(GlideImageLoader.with(applicationContext))
        // One cookie store persisted in shared preferences under COOKIE_STORE_NAME backs the
        // proxy, which accepts all cookies and is installed as the process-wide default cookie
        // handler for java.net clients.
        val cookieStore =
            SharedPreferencesCookieStore(this.applicationContext, COOKIE_STORE_NAME)
        MyCookieHandler.cookieManager = WebkitCookieManagerProxy(cookieStore, CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(MyCookieHandler.cookieManager)
        JavaNetCookieManager.setDefault(MyCookieHandler.cookieManager)

        // Web content debugging follows the build type reported by the application.
        WebView.setWebContentsDebuggingEnabled((application as MyApplication).isDebugBuild(this))
        // If creating or checking the database throws, the event is logged, the database file is
        // deleted and created again, and all sync flags and timestamps are cleared, so the next
        // sync does not skip data the empty database no longer holds.
        try {
            DatabaseHandler.createDB(activityContext)
            DatabaseHandler.checkDBIntegrity()
        } catch (e: Exception) {
            Log.d(this.javaClass.simpleName, "Error during initial database creation: " )
            Log.d(this.javaClass.simpleName, "error: " + e.message)
            Log.d(this.javaClass.simpleName, "attempting destructive database recreation...")
            (application as MyApplication).logFirebaseEvent(
                getString(R.string.fa_database_repair), SyncManager.getFlavorUrl(activityContext), DatabaseHandler.db_version, e.message)
            e.printStackTrace()
            deleteDatabase(DatabaseHandler.db_name)
            DatabaseHandler.createDB(activityContext)
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(activityContext)
        }

        // A default custom-tabs intent exists from the start so openExternalUrl works before any
        // styling arrives; setStyling later rebuilds it with the toolbar color.
        builder = CustomTabsIntent.Builder()
        customTabIntent = builder.build()
        val pckname = CustomTabsHelper.getPackageNameToUse(activityContext)
        // The custom-tabs package found on the device is preferred; when none is found a fixed
        // browser package is set.
        if (pckname != null) {
            customTabIntent.intent.setPackage(pckname)
        } else {
            // no package found for Custom Tabs -> default to Chrome
            customTabIntent.intent.setPackage("com.android.chrome")
        }

        onBoardingResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onBoardingResult(result)
            }
        // On RESULT_OK the analytics flavor key is updated and the previous event's local state is
        // cleared by eventChooserResult. In every case the license callback, which
        // startEventChooser removed, is registered again.
        eventChooserResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result!!.resultCode == Activity.RESULT_OK) {
                    FirebaseUtils.setFirebaseFlavorKey(this@MainActivity)
                    eventChooserResult()
                }
                SyncManager.registerLicenseCheckCallback(this)
            }

        // After the login screen returns, cookies are logged, and onboarding is shown when the
        // server version is newer than the stored one and it has not yet been shown by this
        // activity.
        loginActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                Log.d(this@MainActivity.javaClass.simpleName, "onLoginActivityResult")
                onLoginResult(result)

                // show onboarding?
                val version = SyncManager.getStyling()?.eventApp?.onBoarding?.version
                if (checkIfShouldShowOnboarding(version) && !onBoardingAlreadyShown) {
                    onBoardingAlreadyShown = true
                    runOnUiThread {
                        showOnBoarding(SyncManager.getStyling()!!)
                    }
                }

            }

        // A chosen language changes the flavor url, so everything tied to the previous one is
        // wiped: sync flags, stored blog and content navigation ids, favourite cookies, all
        // tables, saved tab states and the in-memory styling, before a fresh token check and sync.
        // chosenLanguage is asserted non-null, so a RESULT_OK result must carry the
        // chosen_language extra.
        languageChooserResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result!!.resultCode == Activity.RESULT_OK) {
                    doInitialSync = false
                    var chosenLanguage: String? = null
                    if (result.data != null) {
                        chosenLanguage = result.data!!.getStringExtra("chosen_language")
                    }

                    SyncManager.setFlavorUrl(chosenLanguage!!, this@MainActivity)
                    val accessToken = SyncManager.getValidToken(activityContext)
                    SyncManager.resetUrl(activityContext, accessToken?.token)

                    SyncFlagManager.clearAllSyncFlagsAndTimestamps(activityContext)
                    DeepLinkParser.clearBlogNavigationId(activityContext)
                    DeepLinkParser.clearContentNavigationId(activityContext)
                    MyCookieHandler.removeAllFavouriteCookies(FavoriteUtils.loadFavorites(activityContext), activityContext)
                    DatabaseHandler.clearAllTables(activityContext)
                    resetSavedFragmentStates()
                    SyncManager.setStyling(null)

                    FirebaseUtils.setFirebaseFlavorKey(this@MainActivity)
                    checkTokenAndStartInitialSync()
                }

            }

        // Registers the license callback again, which showLicenseScreen removed. RESULT_OK
        // continues with the FCM step just as a valid license check would; an event-switch result
        // only sets a flag that onResume acts on; a cancel clears that flag.
        licenseActivitResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                SyncManager.registerLicenseCheckCallback(this)

                if (result.resultCode == Activity.RESULT_OK) {
                    startEventChooserFromLicenseCheck = false
                    performedLicenseCheck = true
                    acquireTokenAndUpdateFCM()

                } else if (result.resultCode == LicenseActivity.RESULT_EVENT_SWITCH) {
                    Log.d(this.javaClass.simpleName, "LicenseActivity.RESULT_EVENT_SWITCH")
                    startEventChooserFromLicenseCheck = true

                } else if (result.resultCode == Activity.RESULT_CANCELED) {
                    startEventChooserFromLicenseCheck = false
                }

            }

        // Points SyncManager at the configured url without a token before anything syncs.
        SyncManager.resetUrl(activityContext, null)

        // generate AndroidKeystore key
        try {
            SyncManager.generateKey()
        } catch (e: Exception) {
            Log.d(this.javaClass.simpleName, "AndroidKeystore key generation failed!")
        }
        setContentView(R.layout.activity_main)

        initCallbacks()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // The listener is attached to the same view that bottomNavigationView then holds, so every
        // selection made through bottomNavigationView runs it.
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnItemSelectedListener(mOnNavigationItemSelectedListener)
        bottomNavigationView = findViewById(R.id.navigation)
        contentContainer = findViewById(R.id.container_fragment)

        // Start-up has three paths: a join link in the intent only shows the splash and leaves the
        // event switch to onResume; no configured event code opens the chooser; a configured code
        // shows the splash and starts the license check.
        if (checkIntentForEventCode() == null) {
            if (!checkEventCodeSet()) {
                startEventChooser(false, false)
            } else {
                // preferences contain eventcode -> it's not the initial startup
                FirebaseUtils.setFirebaseFlavorKey(activityContext)
                showSplashScreen()
                checkLicense()
            }
        } else {
            FirebaseUtils.setFirebaseFlavorKey(activityContext)
            showSplashScreen()
        }

        MyFirebaseMessagingService.setupNotificationChannel(applicationContext)
    }

    /**
     * The answer arrives in onLicenseCheckSuccess or onLicenseCheckFailure, and only while this
     * activity is registered as the license callback.
     */
    fun checkLicense() {
        Log.d(javaClass.simpleName, "check license")
        SyncManager.checkLicense(this)
    }

    /**
     * Start-up step after a valid license: fetches the messaging token, stores it as fcm_token and
     * asks SyncManager to update the device record. The callback registered first decides what
     * follows: on success with no chosen language an event-code sync runs so the language chooser
     * can appear, otherwise the initial sync starts. A 403 failure marks the license invalid and
     * opens the license screen while in the foreground; any other failure falls back to the stored
     * menu.
     */
    fun acquireTokenAndUpdateFCM() {
        fcmUpdateCallback =
            object : at.fenvaria.eventbert.apiclient.FcmUpdateCallback {
                override fun onFcmUpdated(response: Response<FCMRegistration>) {
                    if (PreferenceHelper.getChosenLanguage(this@MainActivity).isNullOrEmpty()) {
                        SyncManager.syncEventCodes(this@MainActivity, showLanguageChooser = true)
                        SyncManager.deregisterFcmUpdateCallback()
                    } else {
                        checkTokenAndStartInitialSync()
                        SyncManager.deregisterFcmUpdateCallback()
                    }
                }

                override fun onFcmUpdateFailed(t: Throwable) {
                    // The failure message is read as the HTTP status code in text form. Example:
                    // "403" gives 403; a message such as "timeout" throws, is printed and leaves
                    // -1, which takes the fallback branch.
                    var httpResponseCode = -1
                    try {
                        t.message?.let { httpResponseCode = Integer.parseInt(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Log.d(javaClass.simpleName, "onFcmUpdateFailed: $httpResponseCode")

                    if (httpResponseCode == 403) {
                        PreferenceHelper.saveLicenseState(this@MainActivity, false)
                        if (!MyApplication.isAppInBackground()) {
                            Log.d(javaClass.simpleName, "license exceeded - show license screen")
                            showLicenseScreen()
                        }
                    } else {
                        Log.d(
                            javaClass.simpleName,
                            "FCM id update failed -> try init menu from database"
                        )
                        checkAndInitMenuIfPossible()
                    }
                }
            }
        // Registered before the token request, so the result of the device update always finds
        // this callback.
        SyncManager.registerFcmUpdateCallback(fcmUpdateCallback)

        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // Without a token no device update is made and the stored menu is used if possible.
            if (!it.isSuccessful) {
                Log.d(this@MainActivity.javaClass.simpleName, "Fetching FCM token failed " + it.exception)
                checkAndInitMenuIfPossible()
                return@addOnCompleteListener
            }

            // get new FCM registration token
            val firebaseToken = it.result?.toString()
            Log.d(this@MainActivity.javaClass.simpleName, "firebaseToken received")
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@MainActivity);
            // apply writes to disk later, but the in-memory preferences already hold the token
            // when updateFCMDevice runs.
            prefs.edit().putString("fcm_token", firebaseToken).apply()

            SyncManager.updateFCMDevice(this@MainActivity.applicationContext)
        }
    }

    /**
     * check if there is a complete menu and a FCM ID for the selected host -> if yes, init the menu from the database
     */
    private fun checkAndInitMenuIfPossible(): Boolean {
        // The stored host is compared with three fixed host strings, each mapped to its own stored
        // FCM id, where -1 means none stored. A missing or unrecognised host counts as having no
        // FCM id, so the offline dialog appears even with a complete stored menu.
        val currentHostUrl: String? = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("current_host_url", "")

        val devFCMId = SyncManager.getDevFCMId(this)
        val stagingFCMId = SyncManager.getStagingFCMId(this)
        val prodFCMId = SyncManager.getProdFCMId(this)

        val fcmExists: Boolean = when {
            currentHostUrl == null -> false
            currentHostUrl.equals("https://dev.events.example/") -> devFCMId != -1L
            currentHostUrl.equals("https://staging.events.example/") -> stagingFCMId != -1L
            currentHostUrl.equals("https://events.example/") -> prodFCMId != -1L
            else -> false
        }

        // Both a complete stored menu and an FCM id for the host are needed; the menu and the
        // styling are then both taken from the database.
        if (!DatabaseHandler.getCompleteMenuItems(this).isEmpty() && fcmExists) {
            initMenu()
            checkAndApplyStylingIfPossible()
            return true
        }

        // otherwise show the offline screen
        showOfflineFragment(-1, OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FCM_AND_FULL_SYNC,
            false, offlineCallback)
        return false
    }

    /**
     * Loads the database styling when none is in memory, then applies the tab bar and status bar
     * colors. Any exception, such as a malformed color string, is printed and swallowed so
     * start-up continues without styling.
     */
    private fun checkAndApplyStylingIfPossible() {
        try {
            if (SyncManager.getStyling() == null) {
                val styling = DatabaseHandler.getStylingObject(this)
                SyncManager.setStyling(styling)
            }
            setStyling()
            setStatusBarColor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With a valid stored token the full sync starts directly, after pointing SyncManager at the
     * url for that token and its files directory. Otherwise a new token is requested: a
     * non-successful response shows the offline dialog with its HTTP code, and a failure builds
     * the menu from the database, selects settings and shows the offline dialog with -1 as code.
     */
    @SuppressLint("CheckResult")
    private fun checkTokenAndStartInitialSync() {
        val accessToken = SyncManager.getValidToken(this)
        if (accessToken != null) {
            // no need to request a new token -> just sync
            Log.d(this.javaClass.simpleName, "reset url before initial sync")
            SyncManager.resetUrl(this, accessToken.token)

            SyncManager.filesDir = filesDir
            Log.d(this.javaClass.simpleName, "Initial Sync...")
            SyncManager.startFullSync(this, accessToken, false)

        } else {
            // get a new token, then proceed with sync
            SyncManager.getToken(object : AccessTokenCallback {
                override fun onAccessTokenSuccess(
                    call: Call<AccessTokenResponse>,
                    response: Response<AccessTokenResponse>,
                    context: Context
                ) {
                    if (response.isSuccessful) {
                        SyncManager.startFullSync(this@MainActivity, SyncManager.getAccessToken(), false)

                    } else {
                        Log.d("MainActivity", "showOfflineFragment from accesstoken response not successful")
                        showOfflineFragment(response.code(), OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL,
                            false, offlineCallback)
                    }
                }

                override fun onAccessTokenFailure(
                    call: Call<AccessTokenResponse>,
                    t: Throwable,
                    context: Context
                ) {
                    Log.d(javaClass.simpleName, "onAccessTokenFailure")
                    initMenu()
                    bottomNavigationView.setSelectedItemId(R.id.navigation_settings)
                    Log.d("MainActivity", "showOfflineFragment from accesstoken failure")
                    showOfflineFragment(-1, OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL,
                        false, offlineCallback)
                }
            }, this@MainActivity)
        }
    }

    /**
     * Forwards to the application's logger; -1 and empty strings are the defaults for fields a
     * caller does not have.
     */
    fun logFirebaseEvent(eventCode: String, itemId : Long = -1, itemName : String = "", position : Long = -1, fromWhere : String = ""){
        (application as MyApplication).logFirebaseEvent(eventCode, itemId, itemName, position, fromWhere)
    }

    /**
     * True when the flavor configuration defines a flavor url; otherwise only when the url_key
     * preference is not empty. Example: no flavor url and no url_key gives false, which sends
     * onCreate to the event chooser.
     */
    private fun checkEventCodeSet(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val url = ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)
        if (url.isNullOrEmpty()) {
            val eventcodeFromURL = settings.getString("url_key", null)
            if (eventcodeFromURL.isNullOrEmpty()) {
                return false
            }
        }
        return true
    }

    /**
     * Drops all saved tab states and pops the activity's back stack synchronously, one entry per
     * loop pass.
     */
    private fun clearNavigationHistory() {
        savedStateSparseArray = SparseArray()
        val managedFragments = supportFragmentManager
        for (i in 0..managedFragments.backStackEntryCount) {
            managedFragments.popBackStackImmediate()
        }
    }

    // changeFlavor shows the back button, resetActivity the warning, and fromSettings ignores an
    // event code that is already set.
    fun startEventChooser(changeFlavor : Boolean, resetActivity : Boolean, fromSettings : Boolean = false){
        // The chooser class is named in the flavor configuration and only two names are
        // recognised. The license callback is removed before launching, so license results
        // arriving while the chooser is open are not handled here; the chooser's result handler
        // registers it again.
        val eventChooser : String? = ConfigUtils.getFlavorProperty(ConfigUtils.EVENT_CHOOSER_CLASS)
        var returnIntent : Intent? = null
        Log.d(this::class.java.simpleName, "startEventChooser")
        SyncManager.deregisterLicenseCheckCallback(this)
        if(eventChooser == "EventChooserActivity")
            returnIntent = Intent(this, EventChooserActivity::class.java)
        else if(eventChooser == "EventChooserListActivity")
            returnIntent = Intent(this, EventChooserListActivity::class.java)
        returnIntent?.putExtra("back_button", changeFlavor)
        returnIntent?.putExtra("show_warning", resetActivity)
        returnIntent?.putExtra("ignore_set_eventcode", fromSettings)

        eventChooserResultLauncher?.launch (returnIntent!!)
    }

    /**
     * For callers that build the language intent themselves; the result goes to the language
     * launcher registered in onCreate.
     */
    fun startLanguageChooser(intent: Intent) {
        languageChooserResultLauncher?.launch(intent)
    }

    /**
     * Clears all event data, starts a new task from the launcher activity and then ends the
     * process, so in-memory objects such as SyncManager start empty in the new process.
     */
    fun resetApplication() {
        resetApplicationData()
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val restartIntent = Intent.makeRestartActivityTask(intent?.component)
        startActivity(restartIntent)
        Runtime.getRuntime().exit(0)
    }

    /**
     * Removes state tied to the current event: scrolling positions, calendar alarms and
     * subscriptions, favourite cookies, the onboarding version, stored location updates and the
     * location service, the unread flag, SyncManager's memory and token, sync flags and all
     * tables. Favourites are loaded first because their cookies are removed by favourite.
     */
    fun resetApplicationData() {
        PreferenceHelper.clearSavedScrollingState(this)

        CalendarNotificationUtils.cancelAllCalendarAlarms(this)
        PreferenceHelper.clearSubscribedCalendars(this)

        val favorites = FavoriteUtils.loadFavorites(this)
        MyCookieHandler.removeAllFavouriteCookies(favorites, this)

        PreferenceHelper.clearOnboardingVersion(this)

        LocationServiceManager.deleteStoredLocationUpdateIntent(applicationContext)
        LocationServiceManager.stopService(applicationContext)
        SyncManager.setUnreadNotification(false, this)
        SyncManager.clearSyncManager()

        SyncManager.clearCurrentToken(this)

        SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)

        DatabaseHandler.clearAllTables(this)
    }

    /**
     * Runs after a new event was chosen. It clears the previous event's local state, including
     * favourites and their cookies, resets SyncManager's fetched, front-page and styling flags so
     * the next sync treats the event as new, and resets the agenda's saved scrolling positions;
     * tables and token are kept.
     */
    private fun eventChooserResult(){
        Log.d(this::class.java.simpleName, "new EventChooserResult")
        PreferenceHelper.clearSavedScrollingState(this)

        CalendarNotificationUtils.cancelAllCalendarAlarms(this)
        PreferenceHelper.clearSubscribedCalendars(this)

        val favorites = FavoriteUtils.loadFavorites(this)
        MyCookieHandler.removeAllFavouriteCookies(favorites, this)
        FavoriteUtils.clearFavorites(this)

        PreferenceHelper.clearOnboardingVersion(this)

        LocationServiceManager.deleteStoredLocationUpdateIntent(applicationContext)
        LocationServiceManager.stopService(applicationContext)

        SyncManager.data_fetched = false
        SyncManager.frontpageSetup = false
        SyncManager.stylingSynced = false
        AgendaFragment.resetSavedScrollingStates(this)
    }

    /**
     * Stores the current styling's onboarding version, or 0 when none is known, as the last
     * version seen.
     */
    private fun saveViewedOnBoardingVersion() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)

        val currentNewVersion = SyncManager.styling?.eventApp?.onBoarding?.version ?: 0

        Log.d(this::class.java.simpleName, "saveViewedOnBoardingVersion: $currentNewVersion")

        settings.edit().putInt(SAVED_ONBOARDING_VERSION, currentNewVersion).apply()
    }

    /**
     * Onboarding is due only when the server version is strictly greater than the stored one,
     * where -1 stands for none stored. Example: stored 2 and server 3 gives true; stored 3 and
     * server 3 gives false; a missing server version gives false; a fresh install with server
     * version 0 gives true because 0 is greater than -1.
     */
    private fun checkIfShouldShowOnboarding(newVersion : Int?) : Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val lastVersion = settings.getInt(SAVED_ONBOARDING_VERSION, -1)

        Log.d(this::class.java.simpleName, "lastVersion: $lastVersion newVersion $newVersion")

        if(newVersion == null)
            return false
        if(newVersion > lastVersion)
            return true

        return false
    }

    /**
     * True once onboarding has stored a legal-acceptance timestamp; -1 is the default for none.
     */
    private fun checkIfOnBoardingLegalWasAccepted() : Boolean{
        val settings = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
        return settings.getLong(OnBoardingActivity.LEGAL_TIMESTAMP, -1) != -1L
    }

    /**
     * The new intent replaces getIntent so the following onResume parses it; nothing is handled
     * here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Log.d(this::class.java.simpleName, "onNewIntent")
    }

    /**
     * Parses the current intent for deep-link and notification targets. Recognised paths queue a
     * tab through navigateToAppLinkTarget, store a target for a screen, or open a full-screen web
     * view; the tab switch itself happens later, when the splash hides, in onResume or after a
     * sync. ACTION_VIEW links are handled only when onboarding is not due or already marked shown,
     * and only for accepted hosts. The path checks are separate ifs, so a path matching several
     * patterns triggers each of them.
     */
    private fun checkIntent() {
        Log.d(this::class.java.simpleName, "checkIntent")
        if(intent != null) {
            val action = intent.action
            val data = intent.data
            val extras = intent.extras
            Log.d(this::class.java.simpleName, "action: $action")
            Log.d(this::class.java.simpleName, "data: $data")
            if(action == Intent.ACTION_VIEW && data != null) {
                // Intents carrying the used extra as true do not set the agenda item again.
                if (!intent.getBooleanExtra("used", false)) {
                    val agendaItemId = data.getQueryParameter(getString(R.string.deep_link_agendaitem_id))
                    if (agendaItemId != null) {
                        externalAgendaItem = agendaItemId.toLong()
                    }
                }
                val settings = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                val shouldShowOnboarding =
                    checkIfShouldShowOnboarding(SyncManager.styling?.eventApp?.onBoarding?.version)
                val alreadyShown =
                    settings.getBoolean(ONBOARDING_ALREADY_SHOWN, false)
                if (!shouldShowOnboarding || alreadyShown) { // if onboarding should be skipped
                    if (data.path != null) {
                        val dataHost = data.host
                        val sourceHost = SyncManager.getCurrentHostUrl(this@MainActivity)
                        val sDeepLinkUrl = data.toString()
                        // Host check by substring: a link host contained in the current host url
                        // string, or one that DeepLinkParser accepts as an alternate host, passes;
                        // all other hosts are ignored.
                        if (sourceHost != null && dataHost != null &&
                            (sourceHost.contains(dataHost) || DeepLinkParser.isValidAlternateDeepLinkHost(
                                dataHost
                            ))
                        ) {
                            // Content links also store the whole link url in preferences before
                            // the tab is queued.
                            if (data.path.toString().contains("/content/")) {
                                val contentId =
                                    DeepLinkParser.parseContentAppLink(data.path.toString())
                                Log.d(
                                    this::class.java.simpleName,
                                    "Content App Link id: $contentId"
                                )
                                if (contentId != -1L) {
                                    PreferenceHelper.setDeepLinkUrl(
                                        sDeepLinkUrl,
                                        this@MainActivity
                                    )
                                    val menuItemId =
                                        DeepLinkParser.getMenuItemIdByContentId(
                                            contentId,
                                            this@MainActivity
                                        )
                                    navigateToAppLinkTarget(menuItemId)
                                }
                            }
                            if (data.path.toString().contains("/quiz/")) {
                                val quizId = DeepLinkParser.parseQuizAppLink(data.path.toString())
                                Log.d(this::class.java.simpleName, "Quiz App Link id: $quizId")

                                if (quizId != -1L) {
                                    val menuItemId = DeepLinkParser.getMenuItemIdByQuizId(quizId)
                                    navigateToAppLinkTarget(menuItemId)
                                }
                            }
                            if (data.path.toString().contains("/blog/")) {
                                Log.d(this::class.java.simpleName, "Blog App Link")

                                val blogId = DeepLinkParser.parseBlogAppLink(data.path.toString())
                                if (blogId != -1L) {
                                    Log.d(this::class.java.simpleName, "blogId : $blogId")
                                }
                            }
                            // Market place links open in a full-screen web view dialog over the
                            // current screen instead of switching tabs, and the intent data is
                            // cleared so a later checkIntent does not open it again.
                            if (data.path.toString().contains("/market_place/")) {
                                Log.d(this::class.java.simpleName, "MarketPlace App Link")
                                intent.data = null
                                val fullscreenWebViewFragment =
                                    FullscreenWebViewFragment.newInstance(data.toString(), null)
                                val fragmentManager = supportFragmentManager
                                val fragmentTransaction = fragmentManager.beginTransaction()
                                fullscreenWebViewFragment.show(
                                    fragmentTransaction,
                                    "FullscreenWebViewFragment"
                                )
                            }
                            // Preview links open the url in the content query parameter in a
                            // custom tab, and the intent is then emptied of extras, action, data
                            // and flags so later calls of checkIntent do nothing with it.
                            if (data.path.toString().contains("/content_preview")) {
                                Log.d(
                                    this::class.java.simpleName,
                                    "unpublished content link -> open in external browser"
                                )
                                val url = data.getQueryParameter("content")

                                Log.d(this::class.java.simpleName, "url: $url")
                                if (url != null) {
                                    openExternalUrl(url)
                                }

                                intent.replaceExtras(Bundle())
                                intent.setAction("")
                                intent.data = null
                                intent.flags = 0
                            }
                            // Timeline links store the target posting in DeepLinkParser, where
                            // navigateToTimeLineFragment reads it when the tab opens.
                            if (data.path.toString().contains("/time_line/")) {
                                Log.d(
                                    this::class.java.simpleName,
                                    "Timeline app link"
                                )
                                val targetPostingId = DeepLinkParser.parseTimelineAppLink(data.path.toString())
                                Log.d(this::class.java.simpleName, "targetPostingId: $targetPostingId")

                                if(targetPostingId != -1L) {
                                    DeepLinkParser.setTimelineTargetPosting(targetPostingId)
                                    val menuItemId = DeepLinkParser.getMenuItemIdByTimelinePostingId(targetPostingId, this@MainActivity)
                                    navigateToAppLinkTarget(menuItemId)
                                }
                            }
                        }
                    }
                }
            }
            // Notification intents carry the link in the url extra; ACTION_VIEW intents with
            // extras reach this branch too, after the block above. The location service is stopped
            // whenever this branch runs.
            if ((action == Intent.ACTION_VIEW || action == "notification_action") && extras != null) {
                Log.d(this::class.java.simpleName, "intent from notification")
                var uri: Uri? = null
                LocationServiceManager.stopService(applicationContext, true)
                val urlString = extras.getString("url")
                if (urlString != null) {
                    try {
                        uri = Uri.parse(urlString)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                Log.d(this::class.java.simpleName, "uri: $uri")
                if (uri != null) {
                    val host = uri.host
                    val sourceHost = SyncManager.getCurrentHostUrl(this@MainActivity)
                    // Same host rule as for deep links above.
                    if (sourceHost != null && host != null &&
                        (sourceHost.contains(host) || DeepLinkParser.isValidAlternateDeepLinkHost(
                            host
                        ))
                    ) {
                        if (uri.path.toString().contains("/content/")) {
                            val contentId = DeepLinkParser.parseContentAppLink(uri.path.toString())
                            if (contentId != -1L) {
                                val menuItemId =
                                    DeepLinkParser.getMenuItemIdByContentId(
                                        contentId,
                                        this@MainActivity
                                    )
                                navigateToAppLinkTarget(menuItemId)
                            }
                        }
                        if (uri.path.toString().contains("/blog/")) {
                            val blogId = DeepLinkParser.parseBlogAppLink(uri.path.toString())
                            if (blogId != -1L) {
                                Log.d(this::class.java.simpleName, "blogId : $blogId")
                            }
                        }
                        if (uri.path.toString().contains("/quiz/")) {
                            val quizId = DeepLinkParser.parseQuizAppLink(uri.path.toString())
                            // Quiz targets from notifications are also stored under
                            // QuizListFragment's navigation-target key before the tab is queued.
                            if (quizId != -1L) {
                                PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                                    .edit().putLong(QuizListFragment.QUIZ_LIST_NAVIGATION_TARGET, quizId)
                                    .apply()
                                val menuItemId = DeepLinkParser.getMenuItemIdByQuizId(quizId)
                                navigateToAppLinkTarget(menuItemId)
                            }
                        }
                        if (uri.path.toString().contains("/market_place/")) {
                            intent.data = null
                            val fullscreenWebViewFragment =
                                FullscreenWebViewFragment.newInstance(uri.toString(), null)
                            val fragmentManager = supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fullscreenWebViewFragment.show(
                                fragmentTransaction,
                                "FullscreenWebViewFragment"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the last dot-separated part of the path segment just before "/join", e.g.
     * ".../at.fenvaria.eventbert.abc/join" gives "abc". Returns null when the host or path does not
     * match, or when the segment lacks the "at.fenvaria.eventbert" prefix.
     */
    private fun checkIntentForEventCode(): String? {
        // Only hosts containing one of four fixed host names are considered, and the /join suffix
        // check ignores case. A path with a single segment makes the index -1; the resulting
        // exception is printed and null is returned.
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val host = data.host
                if (host != null && (host.contains("app.acme-host.example") || host.contains("www.acme-host.example") || host.contains("stg.acme-host.example") || host.contains("dev.acme-host.example"))) {
                    if (data.path.toString().endsWith("/join", true)) {
                        try {
                            // Only the path is parsed again as a Uri so it can be split into
                            // segments.
                            val inUri = Uri.parse(data.path)
                            val segmentList = inUri.pathSegments
                            val appIdentifier = segmentList[segmentList.size - 2]
                            if (appIdentifier.startsWith("at.fenvaria.eventbert")) {
                                val splitAppIdentifier = appIdentifier.split(".")
                                return splitAppIdentifier.last()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Entry point for join links from onResume; it does nothing while a switch is already running.
     * With an event already configured it clears the intent so the next resume does not ask again,
     * then asks before switching; cancelling while the menu is empty starts the license check,
     * which onCreate skipped for the join link. Without a configured event it switches at once.
     */
    private fun prepareEventSwitch(eventCode: String) {
        if (eventSwitchInProgress) return
        Log.d(javaClass.simpleName, "check intent is join link")
        if (PreferenceHelper.checkEventCodeSet(this)) {
            setIntent(null)
            val alertText = String.format(getString(R.string.qr_code_switch_to_new_event_message), eventCode)
            val eventSwitchDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_switch_event_button))
                .setMessage(alertText)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.default_ok_button)) { dialog, _ ->
                    Log.d(javaClass.simpleName, "check intent switch event")
                    switchEvent(eventCode)
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.default_cancel_button)) { dialog, _ ->
                    if (!isMenuInitialized()) {
                        checkLicense()
                    }
                    dialog.dismiss()
                }
                .create()
            eventSwitchDialog.show()
        } else {
            Log.d(javaClass.simpleName, "check intent switch event")
            switchEvent(eventCode)
        }
    }

    /**
     * Stores the new code under url_key with the flavor prefix, resets the url, and clears the
     * previous event's proximity alerts, unread flag, onboarding version, calendar subscriptions,
     * favourites with their cookies, sync flags and all tables. eventSwitchInProgress stays true
     * until a full sync callback finishes, which keeps prepareEventSwitch from starting another
     * switch and sync callbacks from parsing the intent; a token failure clears it at once.
     */
    private fun switchEvent(code: String) {
        setIntent(null)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        defaultSharedPreferences.edit().putString("url_key", getString(R.string.FLAVOR_URL_PREFIX) + code).apply()
        SyncManager.resetUrl(this, null)
        ProximityNotificationUtils.cancelProximityAlerts(this)
        SyncManager.setUnreadNotification(false, this)
        PreferenceHelper.clearOnboardingVersion(this)
        PreferenceHelper.clearSubscribedCalendars(this)
        MyCookieHandler.removeAllFavouriteCookies(FavoriteUtils.loadFavorites(this), this)
        FavoriteUtils.clearFavorites(this)
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
        DatabaseHandler.clearAllTables(this)
        defaultSharedPreferences.edit().putBoolean("event_chosen", true).apply()
        eventSwitchInProgress = true
        SyncManager.getToken(
            object : AccessTokenCallback {
                override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                    Log.d(javaClass.simpleName, "EventChooser onAccessTokenSuccess")
                    SyncManager.resetUrl(this@MainActivity, SyncManager.getAccessToken()?.token)
                    SyncManager.startFullSync(this@MainActivity, SyncManager.getAccessToken(), false)
                }

                override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                    eventSwitchInProgress = false
                }
            },
            this
        )
    }

    /**
     * Turns a target menu item id into a bottom-navigation selection. An item present in the bar
     * is selected; an item at index four or later in menuList is reached through the more entry,
     * with its id stored under navigate_to_id. navigateInstantly selects now, otherwise the id is
     * queued in appLinkTargetMenuItemId. Example: with six menu items a link to the sixth stores
     * its id and selects more. An id found in neither place selects nothing.
     */
    fun navigateToAppLinkTarget(menuItemId: Long, navigateInstantly: Boolean = false) {
        Log.d(javaClass.simpleName, " navigateToAppLinkTarget menuItemId: $menuItemId")
        val menu = findViewById<BottomNavigationView>(R.id.navigation).menu
        var itemInFirstPage = menu.findItem(menuItemId.toInt())
        if (itemInFirstPage != null) {
            Log.d(javaClass.simpleName, "menu item found in first page")
            if (navigateInstantly) {
                bottomNavigationView.selectedItemId = itemInFirstPage.itemId
            } else {
                appLinkTargetMenuItemId = itemInFirstPage.itemId
            }
        } else {
            if (menuList.size > 4) {
                val itemListInMorePage: MutableList<MenuItem> = mutableListOf()
                itemListInMorePage.addAll(menuList.subList(4, menuList.size))
                itemListInMorePage.forEach { item ->
                    if (item.menuItemHeader.id == menuItemId) {
                        itemInFirstPage = menu.findItem(R.id.navigation_more)
                    }
                }
            }
            Log.d(javaClass.simpleName, "menu item found in more section")
            if (itemInFirstPage != null) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                with (sharedPref.edit()) {
                    putLong("navigate_to_id", menuItemId)
                    apply()
                }
                if (navigateInstantly) {
                    bottomNavigationView.selectedItemId = R.id.navigation_more
                } else {
                    appLinkTargetMenuItemId = R.id.navigation_more
                }
            }
        }
    }

    /**
     * Order: a join link skips everything else and goes to prepareEventSwitch. A pending return
     * from the intent chooser opens the event chooser and skips intent parsing. Then SyncManager
     * reloads its data, a new-data flag rebuilds the menu, the intent is parsed and a queued tab
     * selected, a pending switch from the license screen opens the chooser, a stored invalid
     * license starts a new check, and proximity alerts and beacon ranging are refreshed.
     * super.onResume runs last on both paths.
     */
    override fun onResume() {
        Log.d(javaClass.simpleName, "onResume")
        MyApplication.mainActivityResumed()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val returnFromIntentChooser = sharedPreferences.getBoolean("return_from_intent_chooser", false)
        val eventCodeFromIntent = checkIntentForEventCode()
        if (eventCodeFromIntent != null) {
            prepareEventSwitch(eventCodeFromIntent)
            super.onResume()
            return
        }
        if (returnFromIntentChooser) {
            Log.d(javaClass.simpleName, "onResume start intent chooser")
            // The flag is removed before the chooser opens, so it triggers only once.
            sharedPreferences.edit().remove("return_from_intent_chooser").apply()
            startEventChooser(false, false)
        }
        SyncManager.setFilesDir(filesDir)
        SyncManager.readData(this)
        try {
            SyncManager.generateKey()
        } catch (e: Exception) {
            Log.d(javaClass.simpleName, "AndroidKeystore key generation failed!")
        }
        // The new-data flag is consumed once: the menu is rebuilt from the database and the flag
        // removed.
        val newData = sharedPreferences.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        if (newData) {
            initMenu()
            PreferenceHelper.removeNewDataFlag(this)
        }
        Log.d(javaClass.simpleName, "")
        if (!returnFromIntentChooser) {
            checkIntent()
            if (appLinkTargetMenuItemId != null) {
                Log.d(javaClass.simpleName, "execute appLinkTargetMenuItemId")
                bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                appLinkTargetMenuItemId = null
                // The intent is cleared after its target is selected so the next resume does not
                // parse it again.
                setIntent(null)
            }
        }

        Log.d(javaClass.simpleName, "start event chooser from license check: $startEventChooserFromLicenseCheck")
        if (startEventChooserFromLicenseCheck) {
            startEventChooserFromLicenseCheck = false
            startEventChooser(false, false, true)
        }
        Log.d(javaClass.simpleName, "onResume - performedLicenseCheck: $performedLicenseCheck")
        if (!PreferenceHelper.isLicenseValid(this)) {
            checkLicense()
        }
        ProximityNotificationUtils.setProximityAlerts(this)
        checkAndStartBeaconRanging()
        super.onResume()
    }

    /**
     * Starts the beacon foreground service only when all of these hold: the location and bluetooth
     * permissions for the running API level, indoor navigation switched on in settings, a stored
     * styling whose tracking frequency and maximum count are both non-zero, and both tracking
     * dates present with the current time inside that range. It then schedules the service's stop
     * for the end of today; with no stored styling it does nothing.
     */
    private fun checkAndStartBeaconRanging() {
        var hasRequiredPermissions = false

        // From API 31 bluetooth needs the runtime scan and connect permissions; older levels check
        // the install-time bluetooth and bluetooth admin permissions instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val fineLocationPermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarseLocationPermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val bluetoothScanPermissionGranted = checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
            val bluetoothConnectPermissionGranted = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

            hasRequiredPermissions = fineLocationPermissionGranted && coarseLocationPermissionGranted &&
                    bluetoothScanPermissionGranted && bluetoothConnectPermissionGranted
            if (!hasRequiredPermissions) {
                Log.d(javaClass.simpleName, "Missing permission - wont start beacon ranging")
                return
            }
            Log.d(javaClass.simpleName, "Permissions valid to range beacons")
        } else {
            val fineLocationPermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarseLocationPermissionGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val bluetoothScanPermissionGranted = checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
            val bluetoothConnectPermissionGranted = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED

            hasRequiredPermissions = fineLocationPermissionGranted && coarseLocationPermissionGranted &&
                    bluetoothScanPermissionGranted && bluetoothConnectPermissionGranted
            if (!hasRequiredPermissions) {
                Log.d(javaClass.simpleName, "Missing permission - wont start beacon ranging")
                return
            }
            Log.d(javaClass.simpleName, "Permissions valid to range beacons")
        }

        // check if indoor navigation is enabled in settings
        val indoorNavigationActive = PreferenceHelper.getIndoorNavigationState(this)
        if (!indoorNavigationActive) {
            Log.d(javaClass.simpleName, "Indoor navigation is disable by settings - won't start beacon ranging")
            return
        }

        val stylingList = DatabaseHandler.DB.stylingDao().getAllStylingsAsync()
        if (stylingList.isNotEmpty()) {
            // Only the first stored styling is consulted.
            val eventApp = stylingList.first().eventApp
            val beaconTrackingFrequency = eventApp?.beacon_tracking_frequency ?: 0
            val beaconTrackingMaxCount = eventApp?.beacon_tracking_max_beacon_count ?: 0
            if (beaconTrackingFrequency == 0 || beaconTrackingMaxCount == 0) {
                Log.d(javaClass.simpleName, "beaconTrackingFrequency: $beaconTrackingFrequency / beaconTrackingMaxCount: $beaconTrackingMaxCount - wont start tracking")
                return
            }
            val beaconTrackingStartDate = eventApp?.beacon_tracking_start_date
            val beaconTrackingEndDate = eventApp?.beacon_tracking_end_date
            if (beaconTrackingStartDate.isNullOrEmpty() || beaconTrackingEndDate.isNullOrEmpty()) {
                Log.d(javaClass.simpleName, "no tracking start or end date - wont start tracking")
                return
            }
            // Both dates must be ISO-8601 date-times with an offset; ZonedDateTime.parse throws
            // DateTimeParseException for any other form.
            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            val startTrackingDate = ZonedDateTime.parse(beaconTrackingStartDate, formatter)
            val endTrackingDate = ZonedDateTime.parse(beaconTrackingEndDate, formatter)
            val currentDate = ZonedDateTime.now()

            // Both ends are inclusive: the service starts when now is neither before the start nor
            // after the end.
            if (!currentDate.isBefore(startTrackingDate) && !currentDate.isAfter(endTrackingDate)) {
                val serviceIntent = Intent(applicationContext, EVBBeaconService::class.java)
                // A service started with startForegroundService must call startForeground shortly
                // after it starts.
                application.startForegroundService(serviceIntent)
                scheduleBeaconServiceTermination()
            } else {
                Log.d(javaClass.simpleName, "not in tracking period - wont start tracking")
            }
        }
    }

    /**
     * Sets an RTC wakeup alarm for 23:59:59 today, in the device time zone, that broadcasts to
     * BeaconServiceStopReceiver. Request code 0 with FLAG_UPDATE_CURRENT yields the same
     * PendingIntent on each call, so a new alarm replaces the earlier one instead of adding
     * another. Example: called at 14:05 it fires at 23:59:59 the same day, with the milliseconds
     * of the current time kept.
     */
    fun scheduleBeaconServiceTermination() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(applicationContext, BeaconServiceStopReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // set date to current date and 23:59:59
        val calendar = Calendar.getInstance().apply {
            Log.d(this@MainActivity.javaClass.simpleName, "now date: ${SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time)}")
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
        }
        Log.d(javaClass.simpleName, "cancel date: ${SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(calendar.time)}")
        val cancelTime = calendar.timeInMillis

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 exact alarms depend on the exact-alarm permission; without it an inexact
            // alarm is set, which the system may deliver later.
            if (alarmManager.canScheduleExactAlarms()) {
                Log.d(javaClass.simpleName, "schedule exact and allow while idle to cancel beacon service")
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cancelTime, pendingIntent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cancelTime, pendingIntent)
            }
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, cancelTime, pendingIntent)
            Log.d(javaClass.simpleName, "schedule normal alarm to cancel beacon service")
        }
    }

    /**
     * Paired with mainActivityResumed in onResume to report this activity's foreground state to
     * the application.
     */
    override fun onPause() {
        MyApplication.mainActivityPaused()
        super.onPause()
        Log.d(javaClass.simpleName, "onPause")
    }

    /**
     * A quiz in progress clears doInitialSync on return. The update receiver is registered here
     * and removed in onStop, so badge updates arrive only while the activity is visible.
     */
    override fun onStart() {
        Log.d(javaClass.simpleName, "onStart")
        super.onStart()
        if (SyncFlagManager.getQuizInProgressFlag(this)) {
            doInitialSync = false
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmUpdateReceiver, IntentFilter("update_intent"))
    }

    /**
     * Marks that an initial sync is wanted on return, provided an event code is configured.
     */
    override fun onStop() {
        Log.d(javaClass.simpleName, "onStop")
        super.onStop()
        if (checkEventCodeSet()) {
            doInitialSync = true
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmUpdateReceiver)
    }

    /**
     * Deregisters every SyncManager callback this activity registers, and resets the
     * FCM-device-updated preference, the front-page flag and the splash flag for the next
     * instance.
     */
    override fun onDestroy() {
        Log.d(javaClass.simpleName, "onDestroy")
        PreferenceHelper.removeFcmDeviceUpdated(this)
        showSplashScreenLogo = true
        SyncManager.setFrontpageSetup(false)
        SyncManager.deregisterFullSyncCallback(this)
        SyncManager.deregisterEventAppsSyncCallback(this, true)
        SyncManager.deregisterFcmUpdateCallback()
        SyncManager.deregisterLicenseCheckCallback(this)
        super.onDestroy()
    }

    /**
     * The true passed for the event-app callback matches the true passed when onDestroy
     * deregisters it.
     */
    private fun initCallbacks() {
        SyncManager.registerFullSyncCallback(this)
        SyncManager.registerEventAppSyncCallback(this, true)
        SyncManager.registerLicenseCheckCallback(this)
    }

    /**
     * A missing body counts as an invalid license. The state is saved first, so onResume's
     * isLicenseValid check sees it; a valid license continues with the FCM step and an invalid one
     * opens the license screen.
     */
    override fun onLicenseCheckSuccess(call: Call<EventCode>, response: Response<EventCode>) {
        val isLicenseValid = response.body()?.license_valid ?: false

        // Speichere den aktuellen Lizenzstatus in den Präferenzen
        PreferenceHelper.saveLicenseState(this, isLicenseValid)

        //TRACKING
        logFirebaseEvent(getString(R.string.fa_check_license))

        Log.d(this::class.java.simpleName, "on license check success - isLicenseValid: $isLicenseValid")
        if (isLicenseValid) {
            Log.d(this::class.java.simpleName, "license is valid!")
            performedLicenseCheck = true
            acquireTokenAndUpdateFCM()
        } else {
            showLicenseScreen()
        }
    }

    /**
     * Failures are only logged, so start-up waits until a later onResume finds the stored license
     * not valid and checks again.
     */
    override fun onLicenseCheckFailure(t: Throwable) {
        Log.d(this::class.java.simpleName, "License Check failed: ${t.message}")
        if (t.message == "404") Log.d(this::class.java.simpleName, "EventCode invalid - LicenseCheck: 404")
    }

    /**
     * The license callback stays removed while the license screen is open; that screen's result
     * handler registers it again.
     */
    private fun showLicenseScreen() {
        //unregister
        SyncManager.deregisterLicenseCheckCallback(this)

        val intent = Intent(this, LicenseActivity::class.java)
        licenseActivitResultLauncher?.launch(intent)
    }

    /**
     * Matches the original event code, ignoring case, against the returned event apps. A match
     * without languages, or no match, proceeds to the initial sync; a match with one language
     * first adopts that language's event code as flavor url; several languages open the language
     * chooser, whose result starts the sync. An empty list syncs at once, while a non-successful
     * response or a null body leads to nothing further.
     */
    override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        if (response.isSuccessful && response.body() != null) {
            if (ArrayList(response.body()!!).isEmpty()) {
                checkTokenAndStartInitialSync()
            } else {
                val eventCodeAppList: List<EventCode> = ArrayList(response.body()!!)
                //check if the stored eventcode is in our list
                var foundEventCode = false

                if (eventCodeAppList.isNotEmpty()) {
                    val originalEventCode = PreferenceHelper.getOriginalEventCode(this)
                    for (eventCode in eventCodeAppList) {
                        if (eventCode.eventCode?.equals(originalEventCode, ignoreCase = true) == true) {
                            foundEventCode = true
                            if (eventCode.languages.isNullOrEmpty()) {
                                checkTokenAndStartInitialSync()
                                break
                            } else {
                                //use the url for fetching the event-code-token
                                if (eventCode.languages?.size == 1) {
                                    val languageShort = eventCode.languages?.first()?.language
                                    // The single language's event code is asserted non-null
                                    // because it becomes the new flavor url.
                                    val fullEventCode = eventCode.languages?.first()?.eventCode!!
                                    PreferenceHelper.setChosenLanguage(
                                        languageShort,
                                        this
                                    )
                                    SyncManager.setFlavorUrl(fullEventCode, this)
                                    SyncManager.resetUrl(
                                        this,
                                        SyncManager.getValidToken(this)?.token
                                    )
                                    FirebaseUtils.setFirebaseFlavorKey(this)
                                    checkTokenAndStartInitialSync()
                                    break
                                } else {
                                    //multiple languages => let the user select one or more languages
                                    val languageIntent = Intent(
                                        this,
                                        EventLanguageChooserActivity::class.java
                                    )

                                    //no back-button here
                                    languageIntent.putExtra("back_button", false)

                                    //give the chooser-activity the info on select one or more languages
                                    languageIntent.putExtra(
                                        "event_code_languages",
                                        Gson().toJson(eventCode.languages)
                                    )

                                    //remember that the language chooser has been shown
                                    PreferenceHelper.setLanguageChooserShownFlag(true, this)
                                    // The sync is left to the language launcher's result handler,
                                    // so the loop stops here.
                                    languageChooserResultLauncher?.launch(languageIntent)
                                    break
                                }
                            }
                        }
                    }
                    //startup-normally
                    if (!foundEventCode) {
                        checkTokenAndStartInitialSync()
                    }
                }
            }
        }
    }

    /**
     * A failed event-app sync does not stop start-up; the initial sync runs with the current
     * configuration.
     */
    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable) {
        Log.d(this::class.simpleName.toString(), "Error retrieving event codes: ${t.message}")
        t.printStackTrace()
        checkTokenAndStartInitialSync()
    }

    /**
     * Same token fetch and device update as acquireTokenAndUpdateFCM but without registering a
     * callback, so nothing here reacts to the update's result.
     */
    fun updateFCM() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d(this::class.java.simpleName, "Fetching FCM token failed " + task.exception)
                return@OnCompleteListener
            } else {
                val firebaseToken = task.result?.toString()
                Log.d(this::class.java.simpleName, "firebaseToken received: " + (firebaseToken != null))
                val settings: SharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this)
                val settingsEditor = settings.edit()
                settingsEditor.putString("fcm_token", firebaseToken).apply()
                SyncManager.updateFCMDevice(applicationContext)
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The bar is considered initialized once it has any entry, which initMenu always ensures.
     */
    fun isMenuInitialized(): Boolean {
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        return bottomNavigationView.menu.size() != 0
    }

    /**
     * Rebuilds the bottom bar from the database. Items are sorted by position and filtered by
     * checkIfMenuItemShouldBeShown, and the first four shown ones are added; a fifth shown item
     * puts a more entry in the fifth slot when the whole list has more than four items, otherwise
     * settings is appended. Saved tab states are dropped first. Example: six shown items give four
     * items plus more; three give three items plus settings. The first entry is then selected,
     * which runs the navigation listener, and the splash is scheduled to hide.
     */
    fun initMenu(): Menu {
        Log.d(this::class.java.simpleName, "initMenu")

        //reset the saved fragment states
        resetSavedFragmentStates()

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        val menu = bottomNavigationView.menu
        menu.clear()
        menuList = DatabaseHandler.getCompleteMenuItems(this)

        //sort the menu
        menuList = menuList.sortedBy { it.menuItemHeader.position }

        var hasAddedExtraMenuItem = false
        menuList.forEach { menuItem ->
            if (checkIfMenuItemShouldBeShown(menuItem)) {
                // The first slot and slots two to four are built the same way: dashes in the icon
                // name become underscores and the name is looked up as a drawable, while a null
                // icon name gives -1 and no icon.
                if (menu.size() < 1) { //first icon
                    val iconName = menuItem.menuItemHeader.icon?.replace("-", "_")
                    var iconId = iconName?.let {
                        this.resources.getIdentifier(
                            iconName, "drawable",
                            this.packageName
                        )
                    } ?: -1

                    // A title equal to Feedbackr in any letter case uses the bundled feedbackr
                    // drawable instead.
                    if (menuItem.menuItemHeader.title.lowercase(Locale.ROOT) == "Feedbackr".lowercase(
                            Locale.ROOT
                        )
                    ) {
                        iconId =
                            R.drawable.feedbackr
                    }

                    val menuItemInfo =
                        menu.add(
                            Menu.NONE,
                            menuItem.menuItemHeader.id.toInt(),
                            Menu.NONE,
                            menuItem.menuItemHeader.title
                        )

                    if (iconId != -1) menuItemInfo.setIcon(iconId)
                } else if (menu.size() == 4) { //fifth slot -> add the overflow-menu if there are more than 4 menu entries
                    if (menuList.size > 4) {
                        hasAddedExtraMenuItem = true
                        val overlayMenuItem =
                            menu.add(
                                Menu.NONE,
                                R.id.navigation_more,
                                Menu.NONE,
                                getString(R.string.title_more_fragment)
                            )
                        overlayMenuItem.setIcon(R.drawable.ic_more_horiz_black_24dp)
                    }
                } else if (menu.size() < 4) {
                    val iconName = menuItem.menuItemHeader.icon?.replace("-", "_")
                    var iconId = iconName?.let {
                        this.resources.getIdentifier(
                            iconName, "drawable",
                            this.packageName
                        )
                    } ?: -1

                    if (menuItem.menuItemHeader.title.lowercase(Locale.ROOT) == "Feedbackr".lowercase(
                            Locale.ROOT
                        )
                    ) {
                        iconId =
                            R.drawable.feedbackr
                    }

                    val menuItemInfo =
                        menu.add(
                            Menu.NONE,
                            menuItem.menuItemHeader.id.toInt(),
                            Menu.NONE,
                            menuItem.menuItemHeader.title
                        )
                    if (iconId != -1) menuItemInfo.setIcon(iconId)
                }
            }
        }
        // Settings and more never appear together, so the bar holds at most five entries.
        if (!hasAddedExtraMenuItem) { //no overflow-menu added - so add settings
            val settingsMenuItem =
                menu.add(Menu.NONE, R.id.navigation_settings, Menu.NONE, getString(R.string.settings_title))
            settingsMenuItem.setIcon(R.drawable.cog)
        }

        bottomNavigationView.invalidate()

        //autoselect the first icon on the left when the menu is initialized / refreshed
        this.bottomNavigationView.selectedItemId = this.bottomNavigationView.menu.getItem(0).itemId
        hideSplashScreen()
        return menu
    }

    /**
     * Hides deleted items, items whose type is not an enum constant, and items whose count of
     * undeleted entries for their type is zero. Content also stays when it has a url, agenda is
     * shown even when empty, timeline needs at least one timeline item, and favourites are never
     * shown. Types without a rule here, such as external or rooms, are shown.
     */
    fun checkIfMenuItemShouldBeShown(item: MenuItem): Boolean {
        if (item.menuItemHeader.deleted) {
            Log.d(
                this::class.java.simpleName,
                "Menu item marked as deleted: " + item.menuItemHeader.title
            )
            return false
        }
        val menuItemTypes: List<String> =
            SyncManager.MenuItemTypes.values().map { type -> type.name.uppercase(Locale.ROOT) }
        if (!menuItemTypes.contains(item.menuItemHeader.type.uppercase(Locale.ROOT))
        ) {
            Log.d(
                this::class.java.simpleName,
                "Unknown menuItem type: ${item.menuItemHeader.title}/${item.menuItemHeader.type}"
            )
            return false
        }
        when (item.menuItemHeader.type.uppercase(Locale.ROOT)) {
            SyncManager.MenuItemTypes.CONTENT.name.uppercase(Locale.ROOT) -> {
                if (item.numberOfUndeletedContents == 0 && item.menuItemHeader.url.isNullOrEmpty()) return false
            }
            SyncManager.MenuItemTypes.QUIZ.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedQuiz == 0) return false
            SyncManager.MenuItemTypes.COLLECTION.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedCollections == 0) return false
            SyncManager.MenuItemTypes.BLOG.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedBlog == 0) return false
            SyncManager.MenuItemTypes.CALENDAR.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedCalendar == 0) return false
            SyncManager.MenuItemTypes.MAP.name.uppercase(Locale.ROOT) -> if (item.numberOfUndeletedMapViewItems == 0) return false
            SyncManager.MenuItemTypes.AGENDA.name.uppercase(Locale.ROOT) -> {
                //agenda entries are always shown
                item.numberOfUndeletedAgendaItems
                return true
            }
            SyncManager.MenuItemTypes.TIME_LINE.name.uppercase(Locale.ROOT) -> if (!item.hasTimelineItem()) return false
            SyncManager.MenuItemTypes.FAVOURITES.name.uppercase(Locale.ROOT) -> return false
        }
        return true
    }

    /**
     * Applies the tab bar colors to the custom-tabs toolbar and to the bottom bar. The custom-tabs
     * intent is rebuilt from the shared builder, so a color set once stays on the builder for
     * later rebuilds. Color.parseColor throws on a missing or malformed color; among the callers,
     * only checkAndApplyStylingIfPossible wraps this call in a catch.
     */
    private fun setStyling() {
        if (SyncManager.styling?.tabBarBarTintColor != null){
            val colorSchemeParams = CustomTabColorSchemeParams.Builder().
            setToolbarColor(Color.parseColor(SyncManager.styling?.tabBarBarTintColor)).
            build()
            builder.setDefaultColorSchemeParams(colorSchemeParams)

        }
        customTabIntent = builder.build()
        val packageName = CustomTabsHelper.getPackageNameToUse(this)
        Log.d(this::class.java.simpleName, "customTabPackage: $packageName")
        if (packageName != null){
            customTabIntent.intent.setPackage(packageName)
        }
        val bottomNavigationView = findViewById<View>(R.id.navigation) as BottomNavigationView
        bottomNavigationView.setBackgroundColor(Color.parseColor(SyncManager.styling?.tabBarBarTintColor))
        bottomNavigationView.itemTextColor = makeTextSelector()
        bottomNavigationView.itemIconTintList = makeIconSelector()
        bottomNavigationView.invalidate()

    }

    /**
     * Checked items use tabBarTintColor, enabled unchecked items tabBarItemTextColor.
     * ColorStateList uses the first state set that matches, so the checked entry must stay first;
     * a state matching neither set, such as disabled, gets the first color as the default.
     */
    fun makeIconSelector(): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(+android.R.attr.state_enabled, -android.R.attr.state_checked)
        )

        val colors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor),
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor)
        )

        return ColorStateList(states, colors)
    }

    /**
     * Same states and colors as makeIconSelector, so labels and icons change color together.
     */
    fun makeTextSelector(): ColorStateList {
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked), // checked
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked) // unchecked and enabled
        )

        val colors = intArrayOf(
            Color.parseColor(SyncManager.styling?.tabBarTintColor), // checked
            Color.parseColor(SyncManager.styling?.tabBarItemTextColor) // unchecked
        )

        return ColorStateList(states, colors)
    }

    /**
     * With styling it sets title text, size and color, the toolbar background and the status bar;
     * without styling it only sets the title text and the primary color background.
     * setNotificationIcon runs in both cases and hides the icon when there is no styling.
     */
    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        if (SyncManager.styling != null){
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            toolbarTitle.text = if (title != null) title else ""
            // The window must draw the system bar backgrounds for a status bar color to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            toolbarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            setStatusBarColor()
        } else {
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.text = if (title != null) title else ""
            toolbar.setBackgroundColor(getColor(R.color.colorPrimary))
        }
        setNotificationIcon(toolbar)
    }

    /**
     * Shows the notification icon by default.
     */
    fun setToolbarStyle(toolbar: Toolbar) {
        setToolbarStyle(true, toolbar)
    }

    /**
     * With showNotifications false the inbox icon and badge are not set up and stay as they are.
     * The flag comes first so that this overload differs from setToolbarStyle(toolbar, back).
     */
    fun setToolbarStyle(showNotifications: Boolean, toolbarView: Toolbar) {
        val toolbar = toolbarView
        // Unlike the title overload, nothing is changed here when no styling is loaded.
        if (SyncManager.styling != null){
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            toolbarTitle.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            setStatusBarColor()
        }
        if (showNotifications) setNotificationIcon(toolbar)
    }

    /**
     * Applies the notification-showing style, then either a back arrow tinted with the nav bar
     * tint color that calls onBackPressed, or removes the navigation icon.
     */
    fun setToolbarStyle(toolbar: Toolbar, back: Boolean) {
        setToolbarStyle(toolbar)
        if (back) {
            val backButton = ResourcesCompat.getDrawable(this.resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null){
                // BlendModeColorFilter exists from API 29; older levels use the PorterDuff form
                // with the same SRC_ATOP mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backButton?.colorFilter = BlendModeColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP
                    )
                } else {

                    backButton?.setColorFilter(
                        Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            toolbar.setNavigationIcon(backButton)
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            toolbar.setNavigationOnClickListener { onBackPressed() }
        } else {
            toolbar.setNavigationIcon(null)
        }
    }

    /**
     * With styling the inbox icon is tinted, opens NotificationInboxFragment as a dialog when
     * tapped, and the badge shows whether SyncManager reports unread notifications. Without
     * styling both the icon and the badge are hidden.
     */
    private fun setNotificationIcon(toolbar: Toolbar) {
        if (SyncManager.styling != null) {

            val notificationIcon = toolbar.findViewById<ImageView>(R.id.action_notification)
            val notificationBadge = ResourcesCompat.getDrawable(resources, R.drawable.ic_inbox_envelope, null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                notificationBadge?.colorFilter = BlendModeColorFilter(
                    Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP
                )
            } else {
                notificationBadge?.setColorFilter(
                    Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP
                )
            }
            notificationIcon.setImageDrawable(notificationBadge)
            notificationIcon.setOnClickListener {
                // Logik für den Klick auf das Benachrichtigungssymbol
                val fragmentManager: FragmentManager = this.supportFragmentManager
                val newFragment: NotificationInboxFragment = NotificationInboxFragment.newInstance()
                val transaction = fragmentManager.beginTransaction()
                newFragment.show(transaction, "NotificationInboxFragment")
            }
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)

            // Logik für den Badge basierend darauf, ob neue Benachrichtigungen vorhanden sind
            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadgeView.visibility = View.VISIBLE
            } else {
                notificationBadgeView.visibility = View.GONE
            }
        } else {
            val notificationIcon = toolbar.findViewById<ImageView>(R.id.action_notification)
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)
            notificationIcon?.visibility = View.GONE
            notificationBadgeView?.visibility = View.GONE
        }
    }

    /**
     * Runs for each update_intent broadcast and does nothing when no toolbar is in the current
     * view hierarchy.
     */
    fun updateNotificationBadgeInToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Überprüfe, ob die Toolbar gefunden wurde
        if (toolbar != null) {
            // Aktualisiere die Badge-Ansicht
            val notificationBadgeView = toolbar.findViewById<ImageView>(R.id.notification_badge)
            if (SyncManager.checkForUnreadNotifications(this)) {
                notificationBadgeView.visibility = View.VISIBLE
            } else {
                notificationBadgeView.visibility = View.GONE
            }
        }
    }

    /**
     * Colors the status bar with the nav bar background color. statusBarDarkMode true requests the
     * light-status-bar appearance, meaning dark icons; any other value gives light icons.
     */
    private fun setStatusBarColor() {
            val colorDarkPrimary = SyncManager.styling?.navBarBackgroundColor
            window.statusBarColor = Color.parseColor(colorDarkPrimary)
            if (SyncManager.styling?.statusBarDarkMode == true) {
                val windowCompat = WindowInsetsControllerCompat(
                    window,
                    findViewById(android.R.id.content)
                )
                windowCompat.isAppearanceLightStatusBars = true
            } else {
                val windowCompat = WindowInsetsControllerCompat(
                    window,
                    findViewById(android.R.id.content)
                )
                windowCompat.isAppearanceLightStatusBars = false
            }
    }

    /**
     * Replaces the container content with the fragment, tagged with the menu item id string, and
     * commits synchronously so findFragmentByTag sees it at once. A state saved earlier under this
     * action id is applied before the transaction, as setInitialSavedState requires for a fragment
     * not yet added, and the fragment_resume_with_state argument tells it that it starts from that
     * state. requireArguments throws if the fragment was created without arguments.
     */
    private fun addFragment(fragment: Fragment, actionId: Int, menuItemId: String) {

        fragment.setInitialSavedState(savedStateSparseArray[actionId])
        if (savedStateSparseArray[actionId] != null) {
            fragment.requireArguments().putBoolean("fragment_resume_with_state", true)
        }

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container_fragment, fragment, menuItemId)
            .commitNowAllowingStateLoss()

    }

    /**
     * Saves the state of whatever fragment is in the container under the previously selected
     * action id, then makes actionId current. Example: with tab 5 showing, selecting tab 7 stores
     * tab 5's state under key 5 and sets the current id to 7; selecting 5 later restores that
     * state in addFragment.
     */
    fun savedFragmentState(actionId: Int) {

        // Save current fragment state
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container_fragment)
        currentFragment?.let {
            savedStateSparseArray.put(currentSelectedItemId, supportFragmentManager.saveFragmentInstanceState(it))
        }

        currentSelectedItemId = actionId

    }

    /**
     * Runs the navigation lambda and reports the event as handled.
     */
    fun consume(navigate: () -> Unit): Boolean {
        navigate.invoke()
        return true
    }

    /**
     * Pushes a child screen into the current tab's container; it is dropped without error when
     * there is no container or it is not attached.
     */
    override fun addChildFragment(fragment: Fragment) {
        if (currentContainerFragment == null) return
        if (currentContainerFragment?.isAdded == true){
            currentContainerFragment?.showFragment(fragment)
        } else {
            Log.d(javaClass.simpleName, "cant add childFragment - currentContainerFragment is not attached to context")
        }
    }

    /**
     * Every navigateTo method follows this pattern: when no fragment tagged with the menu item id
     * exists, the outgoing tab's state is saved; when one does, the saved state for this action is
     * cleared, so selecting the tab that is already showing builds a fresh fragment instead of
     * restoring an older state. A ContainerFragment is then created, remembered as current and
     * installed with addFragment.
     */
    fun navigateToAgendaFragment(
        title: String,
        menuItemId: Long,
        actionId: Int
    ) {

        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, menuItemId, "AgendaTabContainerFragment") as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToTimeLineFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        timelineId: Long,
        fragmentBack: Boolean
    ) {

        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        // The posting target stored by a timeline deep link, if any, is passed into the container.
        val timelinePosting = DeepLinkParser.getTimelineTargetPosting()


        val newFragment = ContainerFragment.newInstance(title, timelineId, menuItemId, timelinePosting, "TimelineFragmentCompose", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * The more tab uses its resource id as menu item id, so its tag is that id as a string.
     */
    fun navigateToMoreFragment(menuItemId: Long, actionId: Int) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(menuItemId, "MoreFragment") as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * Receives the market place ids the listener read from the database.
     */
    fun navigateToMarketPlaceListFragment(
        title: String,
        menuItemId: Long,
        actionId: Int,
        idList: ArrayList<Long>,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, menuItemId, idList, "MarketPlaceListFragment", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * No tab type in the listener calls this; it takes the content as a string rather than a url.
     */
    fun navigateToMarkdownContentFragment(
        title: String,
        content: String,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(title, content, menuItemId, "MarkdownContentFragment", fragmentBack) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * isExternalLink defaults to false and only external menu items pass true; collectionId is
     * passed only by collection menu items.
     */
    fun navigateToContentFragment(
        title: String,
        contentUrl: String,
        menuItemId: Long,
        actionId: Int,
        collectionId: Long?,
        disableSwipeRefresh: Boolean,
        fragmentBack: Boolean,
        isExternalLink : Boolean = false
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, contentUrl, menuItemId,
            "ContentFragment", collectionId, disableSwipeRefresh, fragmentBack, isExternalLink
        ) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * The content objects are handed to the list screen along with its header image and list type.
     */
    fun navigateToContentListFragment(
        title: String,
        list: ArrayList<ContentObject>,
        headerImg: String?,
        menuItemId: Long,
        actionId: Int,
        disableSwipeRefresh: Boolean,
        fragmentBack: Boolean,
        listType: ContentListFragment.Companion.ListType
    ) {
        // Save current fragment state
        if(supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null){
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, menuItemId, list, headerImg,
            disableSwipeRefresh,
            "ContentListFragment", fragmentBack,
            listType
        ) as ContainerFragment
        currentContainerFragment = newFragment

        addFragment(newFragment, actionId, menuItemId.toString())
    }

    /**
     * Receives a single blog id, unlike the list variant.
     */
    fun navigateToBlogFragment(
        title: String,
        blog: Long,
        menuItemId: Long,
        actionId: Int,
        headerImage: String?,
        fragmentBack: Boolean
    ) {
        // Save current fragment state
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) {
            savedFragmentState(actionId)
        } else {
            savedStateSparseArray.put(actionId, null)
        }

        val newFragment = ContainerFragment.newInstance(
            title, menuItemId, blog, headerImage,
            "BlogFragment", fragmentBack
        ) as ContainerFragment
        currentContainerFragment = newFragment
        addFragment(newFragment, actionId, menuItemId.toString())
    }

    fun navigateToBlogListFragment(
        title: String,
        blogList: ArrayList<Long>,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        // Save the current state only if no fragment for this menu item exists yet
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            blogList,
            "BlogListFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Only the first quiz of the list reaches the container; the listener calls this only with a
     * non-empty list.
     */
    fun navigateToQuizFragment(
        title: String,
        quiz: ArrayList<Quiz>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz?.first(),
            menuItemId,
            "QuizFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Replaces the container without a tag, without touching saved states or
     * currentSelectedItemId, and commits asynchronously. findFragmentByTag for this tab then finds
     * nothing, so the next tap on it saves state as if switching tabs.
     */
    fun refreshQuizFragment(title: String, quiz: Quiz, fragmentBack: Boolean) {
        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz,
            "QuizFragment",
            fragmentBack
        ) as ContainerFragment

        supportFragmentManager.beginTransaction()
            .replace(R.id.container_fragment, currentContainerFragment!!).commitAllowingStateLoss()
    }


    /**
     * Receives the whole quiz list, which the listener passes only when it has more than one quiz.
     */
    fun navigateToQuizListFragment(
        title: String,
        quiz: ArrayList<Quiz>?,
        menuItemId: Long,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            quiz,
            menuItemId,
            "QuizListFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * quizPosition comes from the menu header's quiz_position and is passed through unchanged.
     */
    fun navigateToCollectionListFragment(
        title: String,
        collections: ArrayList<Collection>?,
        menuItemId: Long,
        quizPosition: String?,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            collections,
            title,
            menuItemId,
            quizPosition,
            "CollectionListFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Not called from the tab listener, since favourite items are never shown in the bar.
     */
    fun navigateToFavoritesFragment(title: String, menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            "FavoritesFragmentCompose",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Uses the fixed settings resource id as menu item id and tag.
     */
    fun navigateToSettingsFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            menuItemId,
            "SettingsFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Map items pass only ids; no title is given to the container.
     */
    fun navigateToMapFragment(menuItemId: Long, actionId: Int, fragmentBack: Boolean) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            menuItemId,
            "MapFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Passes the header image along with the title to the rooms container.
     */
    fun navigateToRoomListFragment(
        title: String,
        menuItemId: Long,
        headerImage: String?,
        actionId: Int,
        fragmentBack: Boolean
    ) {
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(
            title,
            menuItemId,
            headerImage,
            "RoomsFragment",
            fragmentBack
        ) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }

    /**
     * Receives calendar ids straight from the menu item.
     */
    fun navigateToCalendarListFragment(title: String, calendarIdList: ArrayList<Long>, menuItemId: Long, actionId: Int, fragmentBack: Boolean){
        if (supportFragmentManager.findFragmentByTag(menuItemId.toString()) == null) savedFragmentState(
            actionId
        )
        else {
            savedStateSparseArray.put(actionId, null)
        }

        currentContainerFragment = ContainerFragment.newInstance(title,
            menuItemId,
            calendarIdList,
            "CalendarListFragment",
            fragmentBack) as ContainerFragment
        addFragment(currentContainerFragment!!, actionId, menuItemId.toString())
    }


    /**
     * Opens the url with the custom-tabs intent built in onCreate or rebuilt by setStyling. Launch
     * errors, such as no app able to handle the url, are printed and ignored.
     */
    fun openExternalUrl(url: String) {
        Log.d(javaClass.simpleName, "launch external custom tab url: $url")
        try {

            customTabIntent.launchUrl(
                this,
                Uri.parse(url)
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    // Child back stacks are popped first, then the container may handle it, otherwise the app goes to background
    override fun onBackPressed() {
        // Only visible fragments are checked, in the fragment manager's order. A child stack with
        // a single entry is left for ContainerFragment.onBackPressed, and moveTaskToBack keeps the
        // activity alive instead of finishing it.
        Log.d(javaClass.simpleName, "onBackPressed")
        supportFragmentManager.fragments.forEach { fragment ->
            if (fragment != null && fragment.isVisible) {
                val childFragmentManager = fragment.childFragmentManager
                if (childFragmentManager.backStackEntryCount > 1) {
                    childFragmentManager.popBackStack()
                    return
                } else if (fragment is ContainerFragment) {
                    if (fragment.onBackPressed())
                        return
                }

            }
        }
        moveTaskToBack(true)
    }

    // Runs block on the receiver if it is of type T
    inline fun <reified T> Any?.tryCast(block: T.() -> Unit) {
        if (this is T) {
            block(this)
        }
    }

    /**
     * Handles each queued sync type. A menu sync with a non-empty body rebuilds the menu, parses
     * the intent unless an event switch is running and selects a queued app-link tab; a styling
     * sync applies the styling and may show onboarding or the splash. Types that were not synced
     * are then filled from the database. ONBOARDING_ALREADY_SHOWN is reset first, so ACTION_VIEW
     * links are held back again while onboarding is due.
     */
    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(javaClass.simpleName, "onFullSyncSuccess: $queuedSyncs")
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean(ONBOARDING_ALREADY_SHOWN, false).apply()
        var stylingSynced: Boolean = false
        var menuSynced: Boolean = false
        var showingLogin: Boolean = false
        queuedSyncs.forEach { syncName ->
            if (syncName == SyncManager.SyncTypes.MENU_ITEMS.name) {
                Log.d(javaClass.simpleName, "onFullSyncSuccess for: $syncName")
                var syncObject = SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS)
                if (responseMap.containsKey(syncObject.getIdentifier()) && responseMap[syncObject.getIdentifier()] != null) {
                    runOnUiThread {
                        var response: Response<List<MenuItem>> =
                            responseMap[syncObject.getIdentifier()] as Response<List<MenuItem>>
                        if (response.body() != null && !response.body().isNullOrEmpty()) {
                            response.body()?.let {
                                if (it.isNotEmpty()) {
                                    initMenu()
                                }
                            }
                            if (!eventSwitchInProgress) {
                                checkIntent()
                            }
                            menuSynced = true
                            checkForAppLinkNavigationTarget()
                        }
                        // A non-successful menu response opens the event chooser with the warning
                        // shown.
                        if (!response.isSuccessful) {
                            startEventChooser(false, true)
                        }
                    }
                }
            } else if (syncName == SyncManager.SyncTypes.STYLING_ITEM.name) {
                Log.d(javaClass.simpleName, "onFullSyncSuccess for: $syncName")
                var syncObject = SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM)
                runOnUiThread {
                    if (responseMap.containsKey(syncObject.getIdentifier()) && responseMap[syncObject.getIdentifier()] != null) {
                        var response: Response<List<Styling>> =
                            responseMap[syncObject.getIdentifier()] as Response<List<Styling>>
                        if (response.body() != null && response.body()?.isNotEmpty() == true) {
                            stylingSynced = true
                            setStyling()
                            setStatusBarColor()
                            // With a login url the splash flag is not consulted; without one, the
                            // remaining steps are skipped once the splash has already been
                            // dismissed.
                            if (response.body()!![0].eventApp?.login_url != null) {
                                if (!showingLogin) {
                                    loginAlreadyShown = true
                                } else {
                                    return@runOnUiThread
                                }
                            } else {
                                if (!showSplashScreenLogo) {
                                    return@runOnUiThread
                                }
                            }
                            response.body()!![0].eventApp?.let {
                                // Due onboarding takes priority over the splash: it is shown once
                                // and only in the foreground, and the splash is not shown in
                                // either case.
                                if (checkIfShouldShowOnboarding(it.onBoarding?.version)) {
                                    if (!MyApplication.isAppInBackground() && !onBoardingAlreadyShown) {
                                        onBoardingAlreadyShown = true
                                        runOnUiThread {
                                            showOnBoarding(response.body()!![0])
                                        }
                                    }
                                    return@runOnUiThread
                                } else if (!MyApplication.isAppInBackground() && it.login_url == null) {
                                    // the splash screen is only shown when no login is required
                                    Log.d(javaClass.simpleName, "show Splashscreen")
                                    showSplashScreen()
                                }
                            }
                        } else {
                            // An empty styling body, like a missing styling response, sends the
                            // user back to the event chooser.
                            startEventChooser(false, true)
                        }
                    } else {
                        // if styling is not there
                        startEventChooser(false, true)
                    }
                }
            }
        }

        SyncManager.deregisterFcmUpdateCallback()
        // Without a menu sync the menu is built from the database only while the bar is still
        // empty, so an existing selection is kept.
        if (!menuSynced) {
            Log.d(javaClass.simpleName, "no menu sync in full sync - init menu from database")
            runOnUiThread {
                var menu = findViewById<BottomNavigationView>(R.id.navigation).menu
                if (menu.size() == 0) {
                    Log.d(javaClass.simpleName, "menu is Empty -> initMenu")
                    initMenu()
                }
                if (!eventSwitchInProgress) {
                    checkIntent()
                }
                checkForAppLinkNavigationTarget()
            }
        }
        // Without a styling sync the first stored styling is applied, and onboarding is offered
        // based on the styling from SyncManager.readStyling.
        if (!stylingSynced) {
            Log.d(javaClass.simpleName, "no styling sync in full sync - set styling from database")
            var stylingListFromDatabase: List<Styling> =
                DatabaseHandler.getDB().stylingDao().getAllStylingsAsync()
            if (stylingListFromDatabase.isNotEmpty()) {
                this@MainActivity.runOnUiThread {
                    SyncManager.setStyling(stylingListFromDatabase[0])
                    setStyling()
                    setStatusBarColor()
                }
            }
            // onboarding
            var styling = SyncManager.readStyling(this)
            if (styling != null && checkIfShouldShowOnboarding(styling.eventApp?.onBoarding?.version) &&
                    !showingLogin && !MyApplication.isAppInBackground() && !onBoardingAlreadyShown
            ) {
                onBoardingAlreadyShown = true
                this@MainActivity.runOnUiThread {
                    showOnBoarding(styling)
                }
            }
        }

        // The switch counts as finished once the sync result is handled; the language chooser flag
        // is reset for the next start.
        eventSwitchInProgress = false
        PreferenceHelper.setLanguageChooserShownFlag(false, this)
    }

    /**
     * Recovers from a failed sync. A failed menu sync rebuilds from SyncManager's in-memory list
     * when it has entries and selects the queued app-link tab or the first tab; otherwise it tries
     * the database and selects settings. A failed styling sync applies the in-memory styling, or
     * the database copy when there is none. If the bar is still empty the menu is built anyway,
     * and the stored styling is applied when styling was not set.
     */
    override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(javaClass.simpleName, "onFullSyncFailure")
        var menu = findViewById<BottomNavigationView>(R.id.navigation).menu
        var stylingSynced = false

        queuedSyncs.forEach {
            Log.d(javaClass.simpleName, "Failed Sync: $it")
            if (it == SyncManager.SyncTypes.MENU_ITEMS.name) {
                runOnUiThread {
                    if (SyncManager.menuList != null && !SyncManager.menuList!!.isEmpty()) {
                        initMenu()
                        if (!eventSwitchInProgress) {
                            checkIntent()
                        }

                        if (appLinkTargetMenuItemId == null) {
                            bottomNavigationView.selectedItemId =
                                bottomNavigationView.menu.getItem(0).itemId
                        } else {
                            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                            appLinkTargetMenuItemId = null
                        }
                    } else {
                        Log.d(javaClass.simpleName, "initMenu in onFullSyncFailure")
                        // checkAndInitMenuIfPossible shows the offline dialog when the stored menu
                        // or the FCM id is missing.
                        checkAndInitMenuIfPossible()
                        // fall back to the settings tab
                        bottomNavigationView.selectedItemId = R.id.navigation_settings
                    }
                }
            } else if (it == SyncManager.SyncTypes.STYLING_ITEM.name) {
                if (SyncManager.styling != null) {
                    runOnUiThread {
                        stylingSynced = true
                        setStyling()
                        setStatusBarColor()
                    }
                } else {
                    checkAndApplyStylingIfPossible()
                }
            }
        }
        if (menu.size() == 0) {
            Log.d(javaClass.simpleName, "fullSyncFailure -> menu not initialized -> init menu")
            runOnUiThread {
                initMenu()
                if (!eventSwitchInProgress) {
                    checkIntent()
                }
                checkForAppLinkNavigationTarget()
            }
        }

        if (!stylingSynced) {
            Log.d(javaClass.simpleName, "fullSyncFailure -> styling not initialized -> setStyling")
            var stylingListFromDatabase: List<Styling> =
                DatabaseHandler.getDB().stylingDao().getAllStylingsAsync()
            if (stylingListFromDatabase.isNotEmpty()) {
                this@MainActivity.runOnUiThread {
                    SyncManager.setStyling(stylingListFromDatabase[0])
                    setStyling()
                    setStatusBarColor()
                }
            }
        }
        eventSwitchInProgress = false
    }

    /**
     * Selects the menu item requested by an app link, if there is one
     */
    private fun checkForAppLinkNavigationTarget() {
        // Selecting the item runs the navigation listener, and the id is cleared so the target is
        // used only once.
        if (appLinkTargetMenuItemId == null) {
            Log.d(javaClass.simpleName, "no appLinkTarget")
        } else {
            Log.d(javaClass.simpleName, "SHOW applinkTarget")
            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
            appLinkTargetMenuItemId = null
        }
    }

    /**
     * Adds the offline dialog fragment into the root container, not shown as a separate dialog,
     * and only when an event code is configured; a finishing or destroyed activity skips the
     * commit. commitAllowingStateLoss lets it be added even after the state was saved.
     */
    fun showOfflineFragment(
        errorCode: Int,
        retryType: String,
        showDismissButton: Boolean,
        callback: OfflineScreenDialogFragment.OfflineScreenCallback
    ) {
        if (checkEventCodeSet()) {
            val offlineFragment =
                OfflineScreenDialogFragment.newInstance(errorCode, retryType, showDismissButton)
            offlineFragment.setCallback(callback)
            val transaction = supportFragmentManager.beginTransaction()
            if (!isFinishing && !isDestroyed) {
                transaction.add(R.id.container, offlineFragment).commitAllowingStateLoss()
            }
        }
    }

    /**
     * For each favourite whose start time minus five minutes is still in the future, cancels its
     * reminder and schedules it again, so each keeps one pending reminder. Example: a favourite
     * starting at 10:00 gets a reminder at 09:55, handled only while that time has not passed.
     * Every favourite must have an agenda header with a start time.
     */
    private fun rescheduleReminder() {
        if (rescheduleReminder) {
            var favoriteList: ArrayList<Favorite>? = FavoriteUtils.loadFavorites(this)
            favoriteList?.let {
                for (favorite in it) {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = favorite.agendaItemHeader?.startTime!!.timeInMillis
                    calendar.add(Calendar.MINUTE, -5)
                    val reminderDate: Date = Date(calendar.timeInMillis)
                    if (reminderDate.after(Date())) {
                        ReminderNotificationUtils.cancelNotification(favorite, this)
                        ReminderNotificationUtils.scheduleNotification(favorite, this)
                    }
                }
            }
            rescheduleReminder = false
        }
    }

    /**
     * Replaces the map with a new one; called from initMenu and after a language change.
     */
    fun resetSavedFragmentStates() {
        savedStateSparseArray = SparseArray()
    }

    /**
     * Reads config.properties from the class path through the context's class loader and returns
     * the named value, or null when the key is absent or reading fails with one of the caught
     * exceptions.
     */
    fun readPropertyByName(context: Context, name: String): String? {
        try {
            val configFileName = "config.properties"
            val inputStream = context.classLoader.getResourceAsStream(configFileName)

            val properties = Properties()
            properties.load(inputStream)
            return properties.getProperty(name, null)
        } catch (e: Resources.NotFoundException) {
            Log.e(javaClass.simpleName, "Unable to find the config file: " + e.message)
        } catch (e: IOException) {
            Log.e(javaClass.simpleName, "Failed to open config file")
        }

        return null
    }

    /**
     * Does nothing until onCreate has assigned bottomNavigationView.
     */
    fun showBottomNavigationView() {
        if (this::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing until onCreate has assigned bottomNavigationView; GONE also frees the bar's
     * layout space.
     */
    fun hideBottomNavigationView() {
        if (this::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.GONE
        }
    }
}
