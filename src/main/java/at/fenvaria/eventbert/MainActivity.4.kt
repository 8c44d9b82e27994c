package at.fenvaria.eventbert

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.ui.EventChooserActivity
import at.fenvaria.eventbert.ui.EventChooserListActivity
import at.fenvaria.eventbert.ui.FullscreenWebViewFragment
import at.fenvaria.eventbert.ui.agenda.AgendaFragment
import at.fenvaria.eventbert.ui.quiz.QuizListFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils

class MainActivity: AppCompatActivity(), EventAppsSyncCallback, LicenseCheckCallback, NavControllerInterface, FullSyncCallback {

    private var eventChooserResultLauncher : ActivityResultLauncher<Intent>? = null
    private var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null

    private var externalAgendaItem: Long? = null

    private var savedStateSparseArray = SparseArray<Fragment.SavedState>()

    fun logFirebaseEvent(eventCode: String, itemId : Long = -1, itemName : String = "", menuItemIndex : Long = -1, fromWhere : String = ""){
        (application as MyApplication).logFirebaseEvent(eventCode, itemId, itemName, menuItemIndex, fromWhere)
    }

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

    private fun clearNavigationHistory() {
        savedStateSparseArray = SparseArray()
        val managedFragments = supportFragmentManager
        for (i in 0..managedFragments.backStackEntryCount) {
            managedFragments.popBackStackImmediate()
        }
    }

    fun startEventChooser(back : Boolean, showWarning : Boolean, ignoreSetEventCode : Boolean = false){
        val eventChooser : String? = ConfigUtils.getFlavorProperty(ConfigUtils.EVENT_CHOOSER_CLASS)
        var returnIntent : Intent? = null
        Log.d(this::class.java.simpleName, "startEventChooser")
        SyncManager.deregisterLicenseCheckCallback(this)
        if(eventChooser == "EventChooserActivity")
            returnIntent = Intent(this, EventChooserActivity::class.java)
        else if(eventChooser == "EventChooserListActivity")
            returnIntent = Intent(this, EventChooserListActivity::class.java)
        returnIntent?.putExtra("back_button", back)
        returnIntent?.putExtra("show_warning", showWarning)
        returnIntent?.putExtra("ignore_set_eventcode", ignoreSetEventCode)

        eventChooserResultLauncher?.launch (returnIntent)
    }

    fun startLanguageChooser(intent: Intent) {
        languageChooserResultLauncher?.launch(intent)
    }

    fun resetApplication() {
        resetApplicationData()
        val packageManager = packageManager
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val restartIntent = Intent.makeRestartActivityTask(intent?.component)
        startActivity(restartIntent)
        Runtime.getRuntime().exit(0)
    }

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

    private fun saveViewedOnBoardingVersion() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)

        val currentNewVersion = SyncManager.styling?.eventApp?.onBoarding?.version ?: 0

        Log.d(this::class.java.simpleName, "saveViewedOnBoardingVersion: $currentNewVersion")

        settings.edit().putInt("onboarding_version", currentNewVersion).apply()
    }

    private fun checkIfShouldShowOnboarding(newVersion : Int?) : Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val lastVersion = settings.getInt("onboarding_version", -1)

        Log.d(this::class.java.simpleName, "lastVersion: $lastVersion newVersion $newVersion")

        if(newVersion == null)
            return false
        if(newVersion > lastVersion)
            return true

        return false
    }

    private fun checkIfOnBoardingLegalWasAccepted() : Boolean{
        val settings = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
        return settings.getLong(OnBoardingActivity.LEGAL_TIMESTAMP, -1) != -1L
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        Log.d(this::class.java.simpleName, "onNewIntent")
    }

    private fun checkIntent() {
        Log.d(this::class.java.simpleName, "checkIntent")
        if(intent != null) {
            val action = intent.action
            val data = intent.data
            val extras = intent.extras
            Log.d(this::class.java.simpleName, "action: $action")
            Log.d(this::class.java.simpleName, "data: $data")
            if(action == Intent.ACTION_VIEW && data != null) {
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
                    settings.getBoolean("onboarding_already_shown", false)
                if (!shouldShowOnboarding || alreadyShown) { // if onboarding should be skipped
                    if (data.path != null) {
                        val dataHost = data.host
                        val sourceHost = SyncManager.getCurrentHostUrl(this@MainActivity)
                        val sDeepLinkUrl = data.toString()
                        if (sourceHost != null && dataHost != null &&
                            (sourceHost.contains(dataHost) || DeepLinkParser.isValidAlternateDeepLinkHost(
                                dataHost
                            ))
                        ) {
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
}
