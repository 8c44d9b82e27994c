package at.fenvaria.eventbert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.TypedArray
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FcmUpdateCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.customtabs.ChromeCustomTab
import at.fenvaria.eventbert.data.Styling
import at.fenvaria.eventbert.data.agendaitem.AgendaItem
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.onboarding.OnBoardingActivity
import at.fenvaria.eventbert.ui.ContainerFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson

class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback, LicenseCheckCallback {
    var onBoardingResultLauncher: ActivityResultLauncher<Intent>? = null
    var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    var loginActivityResultLauncher: ActivityResultLauncher<Intent>? = null
    var licenseActivitResultLauncher: ActivityResultLauncher<Intent>? = null
    var eventChooserResultLauncher: ActivityResultLauncher<Intent>? = null
    lateinit var customTabIntent: CustomTabsIntent
    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var customTabHelper: ChromeCustomTab
    lateinit var builder: CustomTabsIntent.Builder
    var menuList: MutableList<MenuItem> = mutableListOf<MenuItem>()
    var agendaItemList: MutableList<AgendaItem> = mutableListOf<AgendaItem>()
    var savedStateSparseArray: SparseArray<Fragment.SavedState> = SparseArray()
    var currentSelectedItemId: Int = R.id.navigation_home
    var currentContainerFragment: ContainerFragment? = null
    private var onBoardingAlreadyShown: Boolean = false
    var eventSwitchInProgress: Boolean = false
    var startEventChooserFromLicenseCheck: Boolean = false
    var performedLicenseCheck: Boolean = false
    private var doInitialSync: Boolean = false
    var appLinkTargetMenuItemId: Int? = null
    var appLinkTargetItemId: Long? = null
    var externalAgendaItem: Long? = null

    fun getCurrentUrl(context: Context): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val currentHost = prefs.getString("current_host_url", "")
        // A missing or empty stored host falls back to BASE_URL; the result is the host, then the
        // flavor path, then "/", e.g. host + "/demo" + "/".
        val baseUrl = if (currentHost.isNullOrEmpty()) BASE_URL else currentHost
        return baseUrl + SyncManager.getFlavorUrl(context) + "/"
    }

    var rescheduleReminder: Boolean = true

    var fcmUpdateCallback: FcmUpdateCallback? = null

    /**
     * Any broadcast just refreshes the badge; the intent's contents are not read.
     */
    var fcmUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateNotificationBadgeInToolbar()
        }
    }

    /**
     * Precedence is the header URL, then the first content entry's URL, then the first
     * collection's URL (only for type "collection"); null when none applies.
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

    private fun parseCookies() {
        val cookieManager: CookieManager = CookieManager.getInstance()
        val cookies: String? = cookieManager.getCookie(SyncManager.styling?.eventApp?.login_url)
        // only the number of cookies is logged, their values may hold session data
        Log.d(this@MainActivity.javaClass.simpleName, "Cookie count: " + (cookies?.split(";")?.size ?: 0))
    }

    private fun onLoginResult(result: ActivityResult) {
        parseCookies()
    }

    private fun showOnBoarding(styling: Styling) {
        // Both flags are set before the checks below, so they hold even when no onboarding is
        // launched.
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
        // Stays hidden until onBoardingResult makes it visible again.
        this.findViewById<ConstraintLayout>(R.id.main_layout).visibility = View.INVISIBLE
        intent.putExtra(OnBoardingActivity.EVENT_APP, eventApp)
        intent.putExtra(OnBoardingActivity.ONBOARDING_BACKGROUND_COLOR, styling.onboardingBackgroundColor)
        intent.putExtra(OnBoardingActivity.ONBOARDING_TITLE_COLOR, styling.onboardingTitleColor)
        intent.putExtra(OnBoardingActivity.ONBOARDING_TEXT_COLOR, styling.onboardingTextColor)

        try {
            onBoardingResultLauncher?.launch(intent)
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }
    }

    // Callback for finished onboarding
    private fun onBoardingResult(result: ActivityResult) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        doInitialSync = false

        // Marked as shown whatever the result code; only an OK result also stores the viewed
        // version.
        pref.edit().putBoolean("onboarding_already_shown", true).apply()
        PreferenceHelper.setIsReturningFromOnboardingShown(false, this)

        this.findViewById<ConstraintLayout>(R.id.main_layout).visibility = View.VISIBLE

        if (result.resultCode == OnBoardingActivity.FINISH_WITH_RESULT_OK) {
            saveViewedOnBoardingVersion()
        }

        // getItem(0) would fail on an empty menu; selecting the first item makes it the visible
        // tab.
        if (bottomNavigationView.menu.size() != 0) {
            try {
                this.bottomNavigationView.selectedItemId = bottomNavigationView.menu.getItem(0).itemId
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun showSplashScreen(duration: Long = 3000) {
        var styling: Styling? = SyncManager.styling
        val layout: ConstraintLayout = findViewById(R.id.splashscreen)
        val logoImageView: ImageView = findViewById(R.id.splashscreen_logo)
        val mainLayout: ConstraintLayout = findViewById(R.id.main_layout)

        // The in-memory styling is used only when it has both logo and background color; otherwise
        // the stored copy is read.
        if (styling == null || styling.splashScreenLogo == null || styling.splashScreenBackgroundColor == null) {
            styling = DatabaseHandler.getStylingObject(this)
        }

        // Empty strings count as missing here, so an empty logo or color also falls back to the
        // flavor's default logo.
        if (styling == null || styling.splashScreenLogo.isNullOrEmpty() || styling.splashScreenBackgroundColor.isNullOrEmpty()) {
            Log.d(this.javaClass.simpleName, "Splashscreen not found")
            try {
                // use the window background drawable of the flavor's style as default logo
                val flavor = ConfigUtils.getFlavorProperty(ConfigUtils.PRODUCT_FLAVOR)
                val styles: TypedArray = this@MainActivity.obtainStyledAttributes(
                    ConfigUtils.getStyleByFlavorName(flavor!!), intArrayOf(android.R.attr.windowBackground)
                )
                // A value such as "res/drawable/splash.xml" becomes "splash".
                val drawableResourceName: String? =
                    styles.getString(0)?.split("/")?.last()?.removeSuffix(".xml")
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
            // parseColor accepts "#RRGGBB", "#AARRGGBB" or a named color and throws
            // IllegalArgumentException otherwise, which is not caught here.
            layout.setBackgroundColor(Color.parseColor(styling.splashScreenBackgroundColor))
        }

        layout.visibility = View.VISIBLE
        mainLayout.visibility = View.GONE
    }

    /**
     * Runs on the main looper after the delay, so the views are touched on the UI thread even when
     * called from elsewhere.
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

                // Setting selectedItemId fires the navigation listener like a tap; the target is
                // cleared afterwards so it is followed only once.
                activity.bottomNavigationView.selectedItemId = activity.appLinkTargetMenuItemId!!
                activity.appLinkTargetMenuItemId = null
            }

            // Cleared only once the splash screen is actually hidden, i.e. after the delay.
            activity.showSplashScreenLogo = false
        }, delay)
    }

    var showSplashScreenLogo: Boolean = true

    companion object {
        private val BASE_URL: String = BuildConfig.BASE_URL
    }
}
