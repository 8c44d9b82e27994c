package at.fenvaria.eventbert

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.util.SparseArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.Favorite
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ReminderNotificationUtils
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import retrofit2.Response
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Properties

/**
 * Hosts the bottom navigation and reacts to full-sync, event-app sync and license callbacks. It
 * rebuilds the menu and styling from the sync results or from the database.
 */
class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback,
    LicenseCheckCallback {

    /*************************************
     * ATTRIBUTES
     **************************************/

    private var appLinkTargetMenuItemId: Int? = null
    lateinit var bottomNavigationView: BottomNavigationView
    /**
     * While set, sync callbacks skip checkIntent. Both full-sync callbacks reset it at the end.
     */
    private var eventSwitchInProgress = false
    private var loginAlreadyShown = false
    private var onBoardingAlreadyShown = false
    var menuList: List<MenuItem> = mutableListOf()
    /**
     * Saved fragment states keyed by an int, kept across tab switches until
     * resetSavedFragmentStates.
     */
    private var savedStateSparseArray = SparseArray<Fragment.SavedState>()
    private var rescheduleReminder = true
    private var showSplashScreenLogo = true


    companion object {
        val BASE_URL: String = BuildConfig.API_HOST
    }

    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(javaClass.simpleName, "onFullSyncSuccess: $queuedSyncs")
        // Clears the stored onboarding flag on every successful full sync. The in-memory
        // onBoardingAlreadyShown is separate and still blocks a second onboarding in this activity
        // instance.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("onboarding_already_shown", false).apply()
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
                        // A non-successful menu response always opens the event chooser, after any
                        // body handling above.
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
                            // A login URL marks the login as shown and continues to the onboarding
                            // check. Without one, the block stops here unless showSplashScreenLogo
                            // is set.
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
                                // Onboarding wins over the splash screen. The return skips the
                                // splash even when onboarding is not shown because the app is in
                                // the background or it was already shown.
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
                            startEventChooser(false, true)
                        }
                    } else {
                        // if styling is not there
                        startEventChooser(false, true)
                    }
                }
            }
        }

        // The FCM update callback is removed once the sync results are handled.
        SyncManager.deregisterFcmUpdateCallback()
        if (!menuSynced) {
            Log.d(javaClass.simpleName, "no menu sync in full sync - init menu from database")
            runOnUiThread {
                var menu = findViewById<BottomNavigationView>(R.id.navigation).menu
                // The menu is rebuilt from the database only when the navigation has no items, so
                // an existing menu is left as is.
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
        if (!stylingSynced) {
            Log.d(javaClass.simpleName, "no styling sync in full sync - set styling from database")
            var stylingListFromDatabase: List<Styling> =
                DatabaseHandler.getDB().stylingDao().getAllStylingsAsync()
            if (stylingListFromDatabase.isNotEmpty()) {
                this@MainActivity.runOnUiThread {
                    // Only the first stored styling entry is applied.
                    SyncManager.setStyling(stylingListFromDatabase[0])
                    setStyling()
                    setStatusBarColor()
                }
            }
            // onboarding
            var styling = SyncManager.readStyling(this)
            // Onboarding from stored styling needs the same conditions as after a styling sync: in
            // the foreground and not yet shown.
            if (styling != null && checkIfShouldShowOnboarding(styling.eventApp?.onBoarding?.version) &&
                    !showingLogin && !MyApplication.isAppInBackground() && !onBoardingAlreadyShown
            ) {
                onBoardingAlreadyShown = true
                this@MainActivity.runOnUiThread {
                    showOnBoarding(styling)
                }
            }
        }

        // Reset after both success and failure, so later syncs call checkIntent again.
        eventSwitchInProgress = false
        PreferenceHelper.setLanguageChooserShownFlag(false, this)
    }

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

                        // With no app-link target the first tab is selected. A pending target is
                        // used instead and cleared, so it applies only once.
                        if (appLinkTargetMenuItemId == null) {
                            bottomNavigationView.selectedItemId =
                                bottomNavigationView.menu.getItem(0).itemId
                        } else {
                            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                            appLinkTargetMenuItemId = null
                        }
                    } else {
                        Log.d(javaClass.simpleName, "initMenu in onFullSyncFailure")
                        checkAndInitMenuIfPossible()
                        // fall back to the settings tab
                        bottomNavigationView.selectedItemId = R.id.navigation_settings
                    }
                }
            } else if (it == SyncManager.SyncTypes.STYLING_ITEM.name) {
                // Styling already held by SyncManager is applied directly. Otherwise the fallback
                // decides whether any styling can be applied.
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
        if (appLinkTargetMenuItemId == null) {
            Log.d(javaClass.simpleName, "no appLinkTarget")
        } else {
            Log.d(javaClass.simpleName, "SHOW applinkTarget")
            bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
            // Clearing the target makes app-link navigation one-shot; later syncs keep the current
            // tab.
            appLinkTargetMenuItemId = null
        }
    }

    fun showOfflineFragment(
        errorCode: Int,
        retryType: String,
        showDismissButton: Boolean,
        callback: OfflineScreenDialogFragment.OfflineScreenCallback
    ) {
        // The offline screen is only added once an event code is set.
        if (checkEventCodeSet()) {
            val offlineFragment =
                OfflineScreenDialogFragment.newInstance(errorCode, retryType, showDismissButton)
            offlineFragment.setCallback(callback)
            val transaction = supportFragmentManager.beginTransaction()
            // No transaction is committed on a finishing or destroyed activity. State loss is
            // allowed so a call after onSaveInstanceState does not throw.
            if (!isFinishing && !isDestroyed) {
                transaction.add(R.id.container, offlineFragment).commitAllowingStateLoss()
            }
        }
    }

    private fun rescheduleReminder() {
        if (rescheduleReminder) {
            var favoriteList: ArrayList<Favorite>? = FavoriteUtils.loadFavorites(this)
            favoriteList?.let {
                for (favorite in it) {
                    val calendar = Calendar.getInstance()
                    // The reminder is due five minutes before the session start, e.g. start 10:00
                    // gives 09:55. Only reminders still in the future are touched.
                    calendar.timeInMillis = favorite.agendaItemHeader?.startTime!!.timeInMillis
                    calendar.add(Calendar.MINUTE, -5)
                    val reminderDate: Date = Date(calendar.timeInMillis)
                    if (reminderDate.after(Date())) {
                        // Cancelling before scheduling keeps a favorite from holding two pending
                        // reminders.
                        ReminderNotificationUtils.cancelNotification(favorite, this)
                        ReminderNotificationUtils.scheduleNotification(favorite, this)
                    }
                }
            }
            // The flag makes this run once per activity instance, whatever the outcome.
            rescheduleReminder = false
        }
    }

    fun resetSavedFragmentStates() {
        // Replaces the array, dropping every fragment state stored so far.
        savedStateSparseArray = SparseArray<Fragment.SavedState>()
    }

    /**
     * Reads a key from config.properties on the class path. Returns null when the key is absent or
     * one of the caught exceptions occurs.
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

    fun showBottomNavigationView() {
        // bottomNavigationView is lateinit, so calls made before it is assigned do nothing.
        if (this::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.VISIBLE
        }
    }

    fun hideBottomNavigationView() {
        if (this::bottomNavigationView.isInitialized) {
            bottomNavigationView.visibility = View.GONE
        }
    }
}
