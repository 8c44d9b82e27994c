package at.fenvaria.eventbert

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.customtabs.CustomTabsHelper
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.MyFirebaseMessagingService
import at.fenvaria.eventbert.ui.license.LicenseActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.FirebaseUtils
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.WebkitCookieManagerProxy
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.messaging.FirebaseMessaging
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import net.gotev.cookiestore.SharedPreferencesCookieStore
import retrofit2.Call
import retrofit2.Response

class MainActivity : AppCompatActivity(),
    NavControllerInterface,
    FullSyncCallback,
    EventAppsSyncCallback,
    LicenseCheckCallback {

    var onBoardingAlreadyShown = false
    lateinit var customTabIntent: CustomTabsIntent
    lateinit var builder: CustomTabsIntent.Builder

    var performedLicenseCheck: Boolean = false
    var startEventChooserFromLicenseCheck: Boolean = false
    var doInitialSync: Boolean = false
    private var onBoardingResultLauncher: ActivityResultLauncher<Intent>? = null
    private var eventChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    private var loginActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    private var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    lateinit var contentContainer: ConstraintLayout
    lateinit var bottomNavigationView: BottomNavigationView
    private var licenseActivitResultLauncher: ActivityResultLauncher<Intent>? = null
    private val mOnNavigationItemSelectedListener =
        NavigationBarView.OnItemSelectedListener { item -> onNavigationItemSelected(item) }
    private var fcmUpdateCallback: at.fenvaria.eventbert.apiclient.FcmUpdateCallback? = null

    companion object {
        val BASE_URL = "https://events.example/"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(this.javaClass.simpleName, "onCreate")
        setTheme(R.style.AppTheme)
        // The theme has to be set before super.onCreate so that everything the activity inflates
        // uses it.
        super.onCreate(savedInstanceState)
        doInitialSync = false

        val activityContext = this

        if (PreferenceHelper.isWhitelabelApp(activityContext)) {
            PreferenceHelper.setOriginalEventCodeFromBuildConfig(activityContext)
        }
        BigImageViewer.initialize(GlideImageLoader.with(applicationContext))
        val cookieStore =
            SharedPreferencesCookieStore(this.applicationContext, "eventbert_cookie_store")
        // The cookie store is kept in SharedPreferences under "eventbert_cookie_store", so cookies
        // survive restarts. It accepts every cookie.
        MyCookieHandler.cookieManager = WebkitCookieManagerProxy(cookieStore, CookiePolicy.ACCEPT_ALL)
        // Both calls set the same process-wide default cookie handler. HTTP code that relies on
        // the java.net default therefore reads and writes the same store.
        CookieHandler.setDefault(MyCookieHandler.cookieManager)
        CookieManager.setDefault(MyCookieHandler.cookieManager)

        WebView.setWebContentsDebuggingEnabled(true)
        // If creating or checking the database throws, the database file is deleted and built
        // again. The retry is not wrapped, so a second failure propagates out of onCreate.
        try {
            DatabaseHandler.createDB(activityContext)
            DatabaseHandler.checkDBIntegrity()
        } catch (e: Exception) {
            Log.d(this.javaClass.simpleName, "Error during initial database creation: " )
            Log.d(this.javaClass.simpleName, "error: " + e.message)
            Log.d(this.javaClass.simpleName, "attempting destructive database recreation...")
            (application as MyApplication).logFirebaseEvent(
                getString(R.string.fa_database_repair), SyncManager.getFlavorUrl(activityContext), 41, e.message)
            e.printStackTrace()
            deleteDatabase(DatabaseHandler.db_name)
            DatabaseHandler.createDB(activityContext)
            // The recreated tables are empty, so every sync flag and timestamp is cleared.
            // Otherwise the next sync could treat the data as already current and skip fetching
            // it.
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(activityContext)
        }

        builder = CustomTabsIntent.Builder()
        customTabIntent = builder.build()
        val pckname = CustomTabsHelper.getPackageNameToUse(activityContext)
        if (pckname != null) {
            customTabIntent.intent.setPackage(pckname)
        } else {
            // no package found for Custom Tabs -> default to Chrome
            customTabIntent.intent.setPackage("com.android.chrome")
        }

        // Activity result launchers must be registered before the activity reaches STARTED, so all
        // of them are created here in onCreate.
        onBoardingResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onBoardingResult(result)
            }
        eventChooserResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result!!.resultCode == Activity.RESULT_OK) {
                    FirebaseUtils.setFirebaseFlavorKey(this@MainActivity)
                    eventChooserResult()
                }
                // The license check callback is registered again whatever the event chooser
                // returned.
                SyncManager.registerLicenseCheckCallback(this)
            }

        loginActivityResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                Log.d(this@MainActivity.javaClass.simpleName, "onLoginActivityResult")
                onLoginResult(result)

                // show onboarding?
                val version = SyncManager.getStyling()?.eventApp?.onBoarding?.version
                // onBoardingAlreadyShown keeps onboarding to at most once per activity instance,
                // even if login returns more than once.
                if (checkIfShouldShowOnboarding(version) && !onBoardingAlreadyShown) {
                    onBoardingAlreadyShown = true
                    runOnUiThread {
                        showOnBoarding(SyncManager.getStyling()!!)
                    }
                }

            }

        languageChooserResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result!!.resultCode == Activity.RESULT_OK) {
                    doInitialSync = false
                    var chosenLanguage: String? = null
                    if (result.data != null) {
                        chosenLanguage = result.data!!.getStringExtra("chosen_language")
                    }

                    // The flavor URL is switched to the chosen language first. The base URL is
                    // then reset with the current token, and only after that is the local state
                    // wiped.
                    SyncManager.setFlavorUrl(chosenLanguage!!, this@MainActivity)
                    val accessToken = SyncManager.getValidToken(activityContext)
                    SyncManager.resetUrl(activityContext, accessToken?.token)

                    // Flags, navigation ids, favourite cookies, tables, saved fragment states and
                    // the cached styling all belong to the previous language. Each is cleared so
                    // that the full sync below rebuilds them.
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

        licenseActivitResultLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                SyncManager.registerLicenseCheckCallback(this)

                // OK means the license is valid, and FCM registration runs next.
                // RESULT_EVENT_SWITCH only raises startEventChooserFromLicenseCheck. CANCELED
                // clears it.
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

        // The base URL is reset without a token before any request is made.
        SyncManager.resetUrl(activityContext, null)

        // generate AndroidKeystore key
        try {
            // If key generation fails, it is only logged, and startup goes on.
            SyncManager.generateKey()
        } catch (e: Exception) {
            Log.d(this.javaClass.simpleName, "AndroidKeystore key generation failed!")
        }
        setContentView(R.layout.activity_main)

        initCallbacks()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnItemSelectedListener(mOnNavigationItemSelectedListener)
        bottomNavigationView = findViewById(R.id.navigation)
        contentContainer = findViewById(R.id.container_fragment)

        // There are three start paths. An event code in the intent shows the splash. No stored
        // event code opens the event chooser. A stored event code shows the splash and checks the
        // license.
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

    fun checkLicense() {
        Log.d(javaClass.simpleName, "check license")
        SyncManager.checkLicense(this)
    }

    fun acquireTokenAndUpdateFCM() {
        fcmUpdateCallback =
            object : at.fenvaria.eventbert.apiclient.FcmUpdateCallback {
                override fun onFcmUpdated(response: Response<FCMRegistration>) {
                    // After a successful FCM update, an empty chosen language leads to syncing
                    // event codes and showing the language chooser. Otherwise the full sync
                    // starts. Both branches deregister the callback, so it handles a single
                    // update.
                    if (PreferenceHelper.getChosenLanguage(this@MainActivity).isNullOrEmpty()) {
                        SyncManager.syncEventCodes(this@MainActivity, showLanguageChooser = true)
                        SyncManager.deregisterFcmUpdateCallback()
                    } else {
                        checkTokenAndStartInitialSync()
                        SyncManager.deregisterFcmUpdateCallback()
                    }
                }

                override fun onFcmUpdateFailed(t: Throwable) {
                    var httpResponseCode = -1
                    try {
                        // The failure message is read as an HTTP status code. For example, the
                        // message "403" gives 403. A missing or non-numeric message leaves -1.
                        t.message?.let { httpResponseCode = Integer.parseInt(it) }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    Log.d(javaClass.simpleName, "onFcmUpdateFailed: $httpResponseCode")

                    // A 403 stores the license as invalid. The license screen opens only while the
                    // app is in the foreground.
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
                        // Any other failure falls back to the menu stored in the database, or to
                        // the offline screen.
                        checkAndInitMenuIfPossible()
                    }
                }
            }
        SyncManager.registerFcmUpdateCallback(fcmUpdateCallback)

        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            if (!it.isSuccessful) {
                Log.d(this@MainActivity.javaClass.simpleName, "Fetching FCM token failed " + it.exception)
                // If no FCM token could be fetched, the database menu is tried instead of updating
                // the device.
                checkAndInitMenuIfPossible()
                return@addOnCompleteListener
            }

            // get new FCM registration token
            val firebaseToken = it.result?.toString()
            Log.d(this@MainActivity.javaClass.simpleName, "firebaseToken received")
            val prefs = PreferenceManager.getDefaultSharedPreferences(this@MainActivity);
            // apply() updates the in-memory preferences at once, so "fcm_token" holds the new
            // value when updateFCMDevice runs.
            prefs.edit().putString("fcm_token", firebaseToken).apply()

            SyncManager.updateFCMDevice(this@MainActivity.applicationContext)
        }
    }

    /**
     * check if there is a complete menu and a FCM ID for the selected host -> if yes, init the menu from the database
     */
    private fun checkAndInitMenuIfPossible(): Boolean {
        // The default is "", which matches no host and ends in the else branch. The null case
        // applies only if null itself was stored.
        val currentHostUrl: String? = PreferenceManager.getDefaultSharedPreferences(this)
            .getString("current_host_url", "")

        val devFCMId = SyncManager.getDevFCMId(this)
        val stagingFCMId = SyncManager.getStagingFCMId(this)
        val prodFCMId = SyncManager.getProdFCMId(this)

        // An FCM id of -1L counts as absent for that host. A host outside the three known URLs
        // never counts as having an id.
        val fcmExists: Boolean = when {
            currentHostUrl == null -> false
            currentHostUrl.equals("https://dev.events.example/") -> devFCMId != -1L
            currentHostUrl.equals("https://staging.events.example/") -> stagingFCMId != -1L
            currentHostUrl.equals("https://events.example/") -> prodFCMId != -1L
            else -> false
        }

        // The menu comes from the database only if there are complete menu items and an FCM id for
        // the current host. The result is true exactly when that happens.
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

    private fun checkAndApplyStylingIfPossible() {
        try {
            // Styling is loaded from the database only when none is held in memory. Errors are
            // swallowed, so a styling failure never stops the menu from being shown.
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

    @SuppressLint("CheckResult")
    private fun checkTokenAndStartInitialSync() {
        val accessToken = SyncManager.getValidToken(this)
        if (accessToken != null) {
            // no need to request a new token -> just sync
            Log.d(this.javaClass.simpleName, "reset url before initial sync")
            // The base URL is reset with the valid token, and filesDir is handed to SyncManager,
            // before the full sync starts.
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
                        // An unsuccessful token response passes its HTTP code to the offline
                        // screen. A transport failure below passes -1, because there is no
                        // response.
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
                    // On token failure, the menu is built and the settings tab is selected before
                    // the offline screen is shown on top.
                    initMenu()
                    bottomNavigationView.setSelectedItemId(R.id.navigation_settings)
                    Log.d("MainActivity", "showOfflineFragment from accesstoken failure")
                    showOfflineFragment(-1, OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL,
                        false, offlineCallback)
                }
            }, this@MainActivity)
        }
    }

}
