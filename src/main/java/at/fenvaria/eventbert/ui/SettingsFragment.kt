package at.fenvaria.eventbert.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.EVBBaseFragment
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.beacon.EVBBeaconService
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.agenda.AgendaFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.DeepLinkParser
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.LocationServiceManager
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.VersionUtils
import at.fenvaria.eventbert.util.calendar.CalendarNotificationUtils
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Response

/**
 * Implements both sync callback interfaces so SyncManager can report to this instance. The
 * registration lasts from onCreate to onDestroy, which is longer than the view exists, so several
 * callbacks check activity, view, isAdded or isInitialized before they touch widgets.
 */
class SettingsFragment : EVBBaseFragment(), FullSyncCallback, EventAppsSyncCallback {
    /**
     * Log tag taken from the runtime class's simple name.
     */
    val TAG = this::class.java.simpleName

    /**
     * The view fields are assigned in onCreateView. Reading one before that throws
     * UninitializedPropertyAccessException, which is why onResume and the sync callbacks guard
     * reloadDataProgressBar with isInitialized.
     */
    lateinit var toolbar: Toolbar
    lateinit var tvNotification: TextView
    lateinit var swNotification: SwitchCompat
    lateinit var tvReloadData: TextView
    lateinit var reloadDataProgressBar: ProgressBar
    lateinit var swIndoorNavigation: SwitchCompat
    lateinit var tvSwitchEvent: TextView
    lateinit var tvAppVersion: TextView
    lateinit var tvCopyright: TextView
    lateinit var tvFeedback: TextView
    lateinit var tvPrivacyPolicy: TextView
    lateinit var tvDebugInformation: TextView
    lateinit var ivEventbertBanner: ImageView
    lateinit var ivSecondaryAppLogo: ImageView
    /**
     * Created at the end of initListeners and attached to tvAppVersion; the field only keeps it
     * referenced.
     */
    lateinit var multiTapDetector: MultiTapDetector
    lateinit var changeLanguageLayout: LinearLayout
    lateinit var tvChangeLanguage: TextView
    lateinit var indoorNavigation: TextView
    lateinit var indoorNavigationLayout: LinearLayout

    /**
     * Set to true by reloadData and reset by either full-sync callback. While it is true, taps on
     * the reload entry are ignored.
     */
    var reloadDataInProgress = false
    /**
     * Set after an environment switch so that the next successful full sync calls updateFCM on
     * MainActivity. Both full-sync callbacks clear it.
     */
    private var fcmUpdateAfterSync = false

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        // Registration happens here rather than in onCreateView, so results that arrive while the
        // view is torn down still reach the fragment. The flag matches the one passed when
        // deregistering in onDestroy.
        SyncManager.registerFullSyncCallback(this)
        SyncManager.registerEventAppSyncCallback(this, disableErrorMessage = true)
        super.onCreate(savedInstanceState)
    }

    /**
     * Registered as a property initializer, so it exists before the fragment is created, as the
     * Activity Result API requires. It is launched only from the indoor-navigation switch. When
     * all three checks pass it may start beacon tracking; any denial stores the disabled state and
     * unchecks the switch. Location permissions are requested but are not part of this decision.
     */
    var permissionRequestLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionsResult: Map<String, Boolean> ->
        // Below the API level that brought a permission, the system reports it denied; it is not
        // needed there and counts as granted.
        val scanSuccess: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (permissionsResult.get(Manifest.permission.BLUETOOTH_SCAN) ?: false)
        val connectSuccess: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (permissionsResult.get(Manifest.permission.BLUETOOTH_CONNECT) ?: false)
        // For example, on an API 31 device only the two Bluetooth results matter, because
        // POST_NOTIFICATIONS starts counting at API 33 (TIRAMISU).
        val notificationSuccess: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || (permissionsResult.get(Manifest.permission.POST_NOTIFICATIONS) ?: false)

        if (scanSuccess && connectSuccess && notificationSuccess) {
            // Takes the first stored styling row; first() throws if the list is empty.
            val styling = DatabaseHandler.DB.stylingDao().getAllStylingsAsync().first()
            val eventApp = styling.eventApp
            // A missing eventApp turns both values into 0 through the elvis operator. Tracking
            // starts only when both the frequency and the maximum beacon count are non-zero.
            val beaconScanFrequency = eventApp?.beacon_tracking_frequency ?: 0
            val beaconTrackingMaxCount = eventApp?.beacon_tracking_max_beacon_count ?: 0
            if (beaconScanFrequency != 0 && beaconTrackingMaxCount != 0) {
                PreferenceHelper.setIndoorNavigationState(true, requireContext())
                // Stores the enabled state before the service starts. context?. skips the start
                // when the fragment is detached. scheduleBeaconServiceTermination is then called
                // on the hosting MainActivity.
                context?.startForegroundService(Intent(context, EVBBeaconService::class.java))
                (activity as MainActivity).scheduleBeaconServiceTermination()
            } else {
                Log.d(TAG, "beaconScanFrequency or beaconTrackingMaxCount is 0 - wont start beacon tracking")
            }
        } else {
            // Persists the denial and unchecks the switch so the stored state and the UI agree.
            PreferenceHelper.setIndoorNavigationState(false, requireContext())
            swIndoorNavigation.isChecked = false
        }
    }

    /**
     * Handles the single-permission request made by the notification switch and mirrors its result
     * on the switch. The rationale flag is only logged.
     */
    override fun onPermissionRequestResult(permission: String, isGranted: Boolean) {
        if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            swNotification.isChecked = isGranted
            val showRationale = shouldShowRequestPermissionRationale(permission)
            Log.d(TAG, "showRationale: $showRationale")
        }
    }

    override fun onMultiplePermissionRequestResult(permissions: Map<String, Boolean>) {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.settings_fragment, container, false)
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Defaults to an empty string; the value picks the environment suffix for the version
        // label below.
        val currentHostUrl: String? = sharedPref.getString("current_host_url", "")
        toolbar = view.findViewById(R.id.toolbar)
        (activity as MainActivity).setToolbarStyle(toolbar, getString(R.string.settings_title))
        // The tinted back arrow appears only when the argument from newInstance is true and
        // styling is already loaded.
        val back = arguments?.getBoolean(FRAGMENT_BACK)
        if (back == true && SyncManager.styling != null) {
            val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)
            if (SyncManager.styling != null) {
                // Both branches apply SRC_ATOP tinting with navBarTintColor. BlendModeColorFilter
                // needs API 29 (Q), and older devices use the PorterDuff overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    upArrow?.let {
                        it.colorFilter = BlendModeColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            BlendMode.SRC_ATOP
                        )
                    }
                } else {
                    upArrow?.let {
                        it.setColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                                PorterDuff.Mode.SRC_ATOP)
                    }
                }
            }
            toolbar.navigationIcon = upArrow
            toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
            // Tapping the arrow is routed to the activity's back handling.
            toolbar.setNavigationOnClickListener { _ ->
                requireActivity().onBackPressed()
            }
        }
        tvNotification = view.findViewById(R.id.tvSwitchNotification)
        swNotification = view.findViewById(R.id.swNotification)
        // Starts from the stored preference, which defaults to true.
        // checkAndSetNotificationButtonState replaces this value with the real permission state on
        // API 33 and later.
        swNotification.isChecked = sharedPref.getBoolean(getString(R.string.pref_notifications_active), true)
        indoorNavigationLayout = view.findViewById(R.id.category_indoor_navigation)
        swIndoorNavigation = view.findViewById(R.id.swIndoorNavigation)
        indoorNavigation = view.findViewById(R.id.indoor_navigation)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        tvCopyright = view.findViewById(R.id.tvCopyright)
        ivSecondaryAppLogo = view.findViewById(R.id.ivSecondaryAppLogo)
        ivEventbertBanner = view.findViewById(R.id.ivEventbertBanner)
        tvFeedback = view.findViewById(R.id.tvFeedbackMail)
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy)
        tvReloadData = view.findViewById(R.id.tvReloadData)
        reloadDataProgressBar = view.findViewById(R.id.reloadDataProgressBar)
        tvSwitchEvent = view.findViewById(R.id.tvSwitchEvent)
        changeLanguageLayout = view.findViewById(R.id.change_language_layout)
        tvChangeLanguage = view.findViewById(R.id.tvChangeLanguage)
        tvDebugInformation = view.findViewById(R.id.tvDebugInformation)
        // Switching events is offered only when the flavor has no fixed URL.
        if (ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL).isNullOrEmpty()) {
            tvSwitchEvent.visibility = View.VISIBLE
        } else {
            tvSwitchEvent.visibility = View.GONE
        }
        setSwitchEventName(tvSwitchEvent)
        // Requests the event codes without a progress dialog. The language row is then set by the
        // event-apps callbacks at the end of the class.
        SyncManager.syncEventCodes(requireContext(), disableProgressDialog = true)
        // The property names a drawable, which is looked up by name in the app package and
        // replaces the default banner.
        val appLogoSettingsIcon = (activity as MainActivity).readPropertyByName(requireContext(), "app_logo_settings")
        if (!appLogoSettingsIcon.isNullOrEmpty()) {
            val resourceId = resources.getIdentifier(
                appLogoSettingsIcon,
                "drawable", requireContext().applicationInfo.packageName
            )
            val logoDrawable = ResourcesCompat.getDrawable(resources, resourceId, null)
            ivEventbertBanner.setImageDrawable(logoDrawable)
        }
        // The default label needs APP_NAME, because of the !!. The format string receives the app
        // name and the version name.
        tvAppVersion.text = String.format(
            getString(R.string.settings_app_version_format), ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME)!!, VersionUtils.getVersionName(requireContext())
        )
        // Known hosts adjust the label: production keeps the default text, staging appends " -
        // Staging" and dev appends " - DEV". Any other value, including the empty default, keeps
        // the default label.
        when (currentHostUrl) {
            "https://app.example/" -> {
                tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME), VersionUtils.getVersionName(requireContext()) )
            }
            "https://app-stg.example/" -> {
                tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME), VersionUtils.getVersionName(requireContext()) ) + " - Staging"
            }
            "https://app-dev.example/" -> {
                tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME), VersionUtils.getVersionName(requireContext()) ) + " - DEV"
            }
        }
        var footerNote = (activity as MainActivity).readPropertyByName(requireContext(), "copyright_text")
        val copyRightNote = SyncManager.styling?.eventApp?.copyright_note
        if (!copyRightNote.isNullOrEmpty()) {
            footerNote = copyRightNote
        }
        tvCopyright.text = footerNote
        // Runs only after every view above is bound, because the listeners reference them.
        initListeners()
        return view
    }

    override fun onPause() {
        super.onPause()
        // Hides the bar while the screen is paused; onResume shows it again if a full sync is
        // still running.
        reloadDataProgressBar.visibility = View.GONE
    }

    /**
     * The flavor is compared case-insensitively against three known names, and any other flavor
     * falls back to the first label. The !! requires PRODUCT_FLAVOR to be set.
     */
    private fun setSwitchEventName(tvSwitchEvent: TextView) {
        val flavor = ConfigUtils.getFlavorProperty(ConfigUtils.PRODUCT_FLAVOR)!!
        if (flavor.equals("eventbert", true)) {
            tvSwitchEvent.text = getString(R.string.settings_switch_eventbert_code)
        } else if (flavor.equals("tourbert", true)) {
            tvSwitchEvent.text = getString(R.string.settings_switch_tourbert_code)
        } else if (flavor.equals("murbert", true)) {
            tvSwitchEvent.text = getString(R.string.settings_switch_murbert_code)
        } else {
            tvSwitchEvent.text = getString(R.string.settings_switch_eventbert_code)
        }
    }

    private fun initListeners() {
        // onResume calls this again; running it here also sets the switch when the view is first
        // built.
        checkAndSetNotificationButtonState()
        // A string resource is the default link, and a non-empty app_logo_link_settings property
        // overrides it.
        var logoLink = getString(R.string.settings_link_eventbert)
        val logoLinkProperty = (activity as MainActivity).readPropertyByName(requireContext(), "app_logo_link_settings")
        if (!logoLinkProperty.isNullOrEmpty()) {
            logoLink = logoLinkProperty
        }
        ivEventbertBanner.setOnClickListener {
            val appLogoIntent = Intent(Intent.ACTION_VIEW)
            appLogoIntent.data = logoLink.toUri()
            // The chooser uses the link itself as its title.
            startActivity(Intent.createChooser(appLogoIntent, logoLink))
        }
        val secondaryLogoLink = (activity as MainActivity).readPropertyByName(requireContext(), "secondary_logo_link")
        val secondaryLogo = (activity as MainActivity).readPropertyByName(requireContext(), "secondary_logo_settings")
        // The secondary logo is shown only when the property names an existing drawable;
        // getIdentifier returns 0 when it does not. It is clickable only when a link is also
        // configured, and failures to parse the link or start an activity are caught and printed.
        if (!secondaryLogo.isNullOrEmpty()) {
            val resourceId = requireContext().resources.getIdentifier(
                secondaryLogo, "drawable", requireContext()
                    .packageName
            )
            if (resourceId != 0) {
                ivSecondaryAppLogo.setImageResource(resourceId)
                ivSecondaryAppLogo.visibility = View.VISIBLE
                if (!secondaryLogoLink.isNullOrEmpty()) {
                    ivSecondaryAppLogo.setOnClickListener {
                        val eventbertAppLink = Intent(Intent.ACTION_VIEW)
                        try {
                            eventbertAppLink.data = secondaryLogoLink.toUri()
                            startActivity(Intent.createChooser(eventbertAppLink, secondaryLogoLink))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                ivSecondaryAppLogo.visibility = View.GONE
            }
        } else {
            ivSecondaryAppLogo.visibility = View.GONE
        }
        tvFeedback.setOnClickListener {
            composeFeedbackEmail()
        }
        tvPrivacyPolicy.setOnClickListener {
            // The styling's privacy URL wins when it is non-empty; otherwise the bundled link is
            // used, so the !! below always has a value.
            var privacyPolicyUrl = SyncManager.styling?.eventApp?.privacy_policy_url
            if (privacyPolicyUrl.isNullOrEmpty()) {
                privacyPolicyUrl = getString(R.string.PRIVACY_POLICY_LINK)
            }
            (activity as MainActivity).addChildFragment(
                ContentFragment.newInstance(
                    getString(R.string.settings_privacy_policy),
                    privacyPolicyUrl!!,
                    null,
                    true,
                    false
                )
            )
        }
        // Ignored while a reload is running. If favorites exist, the user must confirm first,
        // because reloadData clears them. Analytics logging sits in try blocks so that a logging
        // failure cannot stop the reload.
        tvReloadData.setOnClickListener {
            val favorites = FavoriteUtils.loadFavorites(requireContext())
            if (!reloadDataInProgress) {
                if (!favorites.isNullOrEmpty()) {
                    val dialog = AlertDialog.Builder(requireContext())
                        .setTitle(R.string.settings_reload_data_confirmation_title)
                        .setMessage(R.string.settings_reload_data_confirmation_message)
                        .setNegativeButton(R.string.default_cancel_button) { dialogInterface, _ -> dialogInterface.dismiss() }
                        .setPositiveButton(R.string.default_ok_button) { _, _ ->
                            try {
                                (requireActivity() as MainActivity).logFirebaseEvent(getString(R.string.fa_reload_all_data))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            reloadDataProgressBar.visibility = View.VISIBLE
                            reloadData()
                        }
                        .create()
                    dialog.show()
                } else {
                    try {
                        (requireActivity() as MainActivity).logFirebaseEvent(getString(R.string.fa_reload_all_data))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    reloadDataProgressBar.visibility = View.VISIBLE
                    reloadData()
                }
            }
        }
        tvSwitchEvent.setOnClickListener {
            // Clears the chosen language before the event chooser opens.
            PreferenceHelper.setChosenLanguage(null, requireContext())
            (activity as MainActivity).startEventChooser(changeFlavor = true, resetActivity = false, fromSettings = true)
        }
        tvDebugInformation.setOnClickListener {
            (activity as MainActivity).addChildFragment(DebugInformationFragment.newInstance(true))
        }
        // Tap counts on the version label are reported to tapDetectorCallback, which is a property
        // initialized at construction and so is set before this line runs.
        multiTapDetector = MultiTapDetector(tvAppVersion, tapDetectorCallback)
    }

    // Five taps on the version label cycle the backend environment: prod -> staging -> dev -> prod
    private val tapDetectorCallback: (Int, Boolean) -> Unit = { numberOfTaps, lastTapFinished ->
        if (lastTapFinished) {
            // Nothing happens until the tap sequence has finished, and fewer than five taps are
            // ignored. For example, on staging a five-tap sequence sets the label to the " - DEV"
            // form and switches to the dev host. An unknown host leaves newUrl unchanged, so the
            // data is wiped and reloaded against the same host.
            val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val currentHostUrl: String = sharedPref.getString("current_host_url", "")!!
            val eventName = ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME)!!
            if (numberOfTaps >= 5) {
                var newUrl: String? = currentHostUrl
                when (currentHostUrl) {
                    "https://app.example/" -> {
                        tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), eventName, VersionUtils.getVersionName(requireContext()) ) + " - Staging"
                        newUrl = "https://app-stg.example/"
                    }
                    "https://app-stg.example/" -> {
                        tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), eventName, VersionUtils.getVersionName(requireContext()) ) + " - DEV"
                        newUrl = "https://app-dev.example/"
                    }
                    "https://app-dev.example/" -> {
                        tvAppVersion.text = String.format(getString(R.string.settings_app_version_format), eventName, VersionUtils.getVersionName(requireContext()) )
                        newUrl = "https://app.example/"
                    }
                }
                executeEnvironmentSwitch(newUrl)
                // Set here so the next successful full sync calls updateFCM on MainActivity.
                fcmUpdateAfterSync = true
            }
        }
    }

    /**
     * Tears down all state tied to the current backend, then points the app at newHostUrl and
     * starts a fresh sync. Favorites are loaded before they are cleared, because their cookies are
     * removed using that list. The new host is written before resetUrl and reloadData run. apply()
     * updates the in-memory preferences at once and writes to disk in the background.
     */
    private fun executeEnvironmentSwitch(newHostUrl: String?) {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

        Log.d(TAG, "EXECUTE ENVIRONMENT SWITCH")
        Log.d(TAG, "new host url: $newHostUrl")
        // Shown right away; onFullSyncSuccess or onFullSyncFailure hides it again.
        reloadDataProgressBar.visibility = View.VISIBLE
        LocationServiceManager.deleteStoredLocationUpdateIntent(requireContext())
        LocationServiceManager.stopService(requireContext())
        val favorites = FavoriteUtils.loadFavorites(requireContext())
        MyCookieHandler.removeAllFavouriteCookies(favorites, requireContext())
        FavoriteUtils.clearFavorites(requireContext())
        PreferenceHelper.clearOnboardingVersion(requireContext())
        CalendarNotificationUtils.cancelAllCalendarAlarms(requireContext())
        PreferenceHelper.clearSubscribedCalendars(requireContext())
        DatabaseHandler.clearAllTables(requireContext())
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(requireContext())
        SyncManager.clearSyncManager()
        SyncManager.clearCurrentToken(requireContext())
        sharedPref.edit().putString("current_host_url", newHostUrl).apply()
        SyncManager.resetUrl(requireContext(), null)
        SyncManager.setUnreadNotification(false, requireContext())
        AgendaFragment.resetSavedScrollingStates(requireContext())
        reloadData()
    }

    /**
     * The address is picked in order: the flavor property, then the fallback string, and a
     * non-empty feedbackMail from the event app replaces both. The subject carries the app name,
     * event code, device maker and model, Android release and app version, for example "[AppName
     * Feedback], CODE maker model android 14, 1.0". Uri.encode escapes its spaces, commas and
     * brackets so that it fits the mailto query.
     */
    private fun composeFeedbackEmail() {
        var feedbackEmail = ConfigUtils.getFlavorProperty(ConfigUtils.FEEDBACK_EMAIL_ADDRESS)
        if (feedbackEmail.isNullOrEmpty()) {
            feedbackEmail = getString(R.string.feedbackEmailFallback)
        }
        val eventAppFeedbackMail = SyncManager.styling?.eventApp?.feedbackMail
        if (eventAppFeedbackMail != null && eventAppFeedbackMail.isNotEmpty()) {
            feedbackEmail = eventAppFeedbackMail

        }
        val model = Build.MODEL
        val manufacturer = Build.MANUFACTURER
        val eventCode = PreferenceHelper.getEventCodeFromFlavorUrl(requireContext())
        val appName = ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME)
        val sdkVersion = Build.VERSION.RELEASE
        val subject = "[$appName Feedback], ${eventCode} $manufacturer $model android $sdkVersion, ${VersionUtils.getVersionName(requireContext())}"
        val encodedSubject = Uri.encode(subject)
        val uri = "mailto:$feedbackEmail?subject=$encodedSubject"
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses.
        val feedbackIntent = Intent(Intent.ACTION_SENDTO)
        feedbackIntent.data = uri.toUri()
        startActivity(
            Intent.createChooser(
                feedbackIntent,
                getString(R.string.feedback_chooseEmail)
            )
        )
    }

    /**
     * Marks a reload as running and clears sync flags, deep-link navigation ids, favorites with
     * their cookies, every table and the saved fragment states, then starts a full sync. A stored
     * valid token is used directly. Otherwise a token is requested first, and the sync starts only
     * when that response is successful.
     */
    private fun reloadData() {
        reloadDataInProgress = true
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(requireContext())
        DeepLinkParser.clearBlogNavigationId(requireContext())
        DeepLinkParser.clearContentNavigationId(requireContext())
        val favorites = FavoriteUtils.loadFavorites(requireContext())
        MyCookieHandler.removeAllFavouriteCookies(favorites, requireContext())
        FavoriteUtils.clearFavorites(requireContext())
        DatabaseHandler.clearAllTables(requireContext())
        (activity as MainActivity).resetSavedFragmentStates()
        val token = SyncManager.getValidToken(requireContext())
        if (token != null) {
            SyncManager.startFullSync(requireContext(), token, false)
        } else {
            val tokenResultCallback = object : AccessTokenCallback {
                override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                    if (!response.isSuccessful) return
                    val token = SyncManager.getAccessToken()
                    // The newly fetched token is read before the stored current token is cleared.
                    // This branch calls startFullSync without the false argument used above.
                    SyncManager.clearCurrentToken(requireContext())
                    SyncManager.startFullSync(requireContext(), token!!)
                }

                override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                }
            }
            SyncManager.getToken(tokenResultCallback, requireContext())
        }
    }

    /**
     * The click listener is removed and the checked-change listener is rebuilt on each call. From
     * API 33 (TIRAMISU), the switch shows the real POST_NOTIFICATIONS grant rather than the stored
     * preference. Turning it on without the grant requests the permission, and the answer arrives
     * in onPermissionRequestResult. Turning it off only stores false. Older versions just store
     * the switch state.
     */
    private fun checkAndSetNotificationButtonState() {
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        swNotification.setOnClickListener(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            swNotification.isChecked = checkPermission(Manifest.permission.POST_NOTIFICATIONS)
            swNotification.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    // check if we already have required permission, continue, if not request
                    if (checkPermission(Manifest.permission.POST_NOTIFICATIONS)) {
                        sharedPref.edit().putBoolean(getString(R.string.pref_notifications_active), isChecked).apply()
                    } else {
                        // permission not granted - request it
                        requestPermission(Manifest.permission.POST_NOTIFICATIONS, "Test")
                    }
                } else {
                    sharedPref.edit().putBoolean(getString(R.string.pref_notifications_active), isChecked).apply()
                }
            }
        } else {
            swNotification.setOnCheckedChangeListener { _, isChecked ->
                sharedPref.edit().putBoolean(getString(R.string.pref_notifications_active), isChecked).apply()
            }
        }
    }

    /**
     * Shows the indoor-navigation section and syncs its switch with the stored state, the beacon
     * settings and the runtime permissions. hasPermissions and foundBeacon are captured when this
     * runs, so the listener uses that snapshot until the next onResume.
     */
    private fun checkAndSetIndoorNavigationButtonState() {
        val rooms = DatabaseHandler.DB.roomDao().getAllNonDeletedRoomsAsync()
        var foundBeacon = false
        // foundBeacon ends true when any non-deleted room has a non-empty beacon list.
        rooms.forEach {
            if (!it.beacons.isNullOrEmpty()) {
                foundBeacon = true
                return@forEach
            }
        }
        val stylings = DatabaseHandler.DB.stylingDao().getAllStylingsAsync()
        // With no styling rows, the section and switch are left as they are.
        if (stylings.isNotEmpty()) {
            val styling = stylings.first()
            val eventApp = styling.eventApp
            val beaconScanFrequency = eventApp?.beacon_tracking_frequency ?: 0
            val beaconTrackingMaxCount = eventApp?.beacon_tracking_max_beacon_count ?: 0
            // A zero frequency or zero maximum count hides the section, stores the disabled state
            // and stops any running beacon service.
            if (beaconScanFrequency == 0 || beaconTrackingMaxCount == 0) {
                indoorNavigationLayout.visibility = View.GONE
                PreferenceHelper.setIndoorNavigationState(false, requireContext())
                context?.stopService(Intent(context, EVBBeaconService::class.java))
            } else {
                indoorNavigationLayout.visibility = View.VISIBLE
                var hasPermissions = false
                val indoorNavigationEnabled = PreferenceHelper.getIndoorNavigationState(requireContext())
                // From API 31 (S), Bluetooth scan and connect, either location permission and
                // notifications are all required. Older versions need the legacy Bluetooth and
                // admin permissions plus either location permission. When any are missing, the
                // switch is unchecked and the disabled state is stored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (checkPermission(Manifest.permission.BLUETOOTH_SCAN)
                        && checkPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        && (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            || checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                        && checkPermission(Manifest.permission.POST_NOTIFICATIONS)
                    ) {
                        hasPermissions = true
                        if (indoorNavigationEnabled) {
                            swIndoorNavigation.isChecked = true
                        }
                    } else {
                        swIndoorNavigation.isChecked = false
                        PreferenceHelper.setIndoorNavigationState(false, requireContext())
                    }
                } else {
                    if (checkPermission(Manifest.permission.BLUETOOTH)
                        && checkPermission(Manifest.permission.BLUETOOTH_ADMIN)
                        && (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                || checkPermission(Manifest.permission.ACCESS_FINE_LOCATION))
                    ) {
                        hasPermissions = true
                        if (indoorNavigationEnabled) {
                            swIndoorNavigation.isChecked = true
                        }
                    } else {
                        swIndoorNavigation.isChecked = false
                        PreferenceHelper.setIndoorNavigationState(false, requireContext())
                    }
                }
                // Turning the switch on starts the service directly only when permissions were
                // present and some room has beacons. Otherwise the multi-permission launcher runs,
                // and its callback decides whether tracking starts. Turning it off stores false
                // and stops the service.
                swIndoorNavigation.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                    if (isChecked) {
                        // check if we already have required permission, continue, if not request
                        if (hasPermissions && foundBeacon) {
                            PreferenceHelper.setIndoorNavigationState(true, requireContext())
                            context?.startForegroundService(Intent(context, EVBBeaconService::class.java))
                        } else {

                            permissionRequestLauncher.launch(
                                arrayOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.POST_NOTIFICATIONS,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                    } else {
                        PreferenceHelper.setIndoorNavigationState(false, requireContext())
                        val intent = Intent(context, EVBBeaconService::class.java)
                        context?.stopService(intent)
                    }
                }
            }
        }
    }

    /**
     * While a full sync is running, the fragment is deregistered and registered again, which keeps
     * a single registration, and the progress bar is shown if the view exists. super.onResume is
     * called last, after all state checks.
     */
    override fun onResume() {
        if (SyncManager.fullSyncInProgress) {
            SyncManager.deregisterFullSyncCallback(this)
            SyncManager.registerFullSyncCallback(this)
            if (::reloadDataProgressBar.isInitialized) {
                reloadDataProgressBar.visibility = View.VISIBLE
            }
        }
        // The new-data flag restyles the toolbar and is then removed. The event_chosen flag
        // restyles it with notifications hidden and is not cleared here.
        val newData = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        val eventChanged = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getBoolean("event_chosen", false)
        if (newData) {
            (activity as MainActivity).setToolbarStyle(toolbar)
            PreferenceHelper.removeNewDataFlag(requireContext())
        }
        if (eventChanged) {
            (activity as MainActivity).setToolbarStyle(toolbarView = toolbar, showNotifications = false)
        }
        // The five action labels take settingsButtonColor; without styling or a color, only a log
        // line is written.
        if (SyncManager.styling != null) {
            if (SyncManager.styling?.settingsButtonColor != null) {
                tvReloadData.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                tvPrivacyPolicy.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                tvFeedback.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                tvSwitchEvent.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                tvChangeLanguage.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
            } else {
                Log.d(TAG, "onResume: cant parse SyncManager.styling.settingsButtonColor")
            }
        } else {
            Log.d(TAG, "onResume: cant parse SyncManager.styling.settingsButtonColor")
        }
        // Runs on every resume, so permission changes made in system settings show up when the
        // user returns.
        checkAndSetNotificationButtonState()
        checkAndSetIndoorNavigationButtonState()
        super.onResume()
    }

    /**
     * Removes both registrations made in onCreate, passing the same flag.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        SyncManager.deregisterFullSyncCallback(this)
        SyncManager.deregisterEventAppsSyncCallback(this, disableErrorMessage = true)
        super.onDestroy()
    }

    /**
     * Widget changes go through runOnUiThread, because this callback is not assumed to run on the
     * main thread. The button colors are reapplied only when the styling sync was queued and
     * returned a non-null entry, and only while the activity and view exist.
     */
    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(TAG, "onFullSyncSucess")
        for (i in queuedSyncs) {
            if (i == SyncManager.SyncTypes.STYLING_ITEM.name) {
                val syncObjectStyling = SyncTypeObject(SyncManager.SyncTypes.STYLING_ITEM)
                if (responseMap.containsKey(syncObjectStyling.identifier) && responseMap[syncObjectStyling.identifier] != null) {
                    if (activity != null && view != null) {
                        requireActivity().runOnUiThread {

                            if (SyncManager.styling?.settingsButtonColor != null) {
                                tvReloadData.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                tvPrivacyPolicy.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                tvFeedback.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                tvSwitchEvent.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                                tvChangeLanguage.setTextColor(Color.parseColor(SyncManager.styling?.settingsButtonColor))
                            }
                        }
                    }
                }
            }
        }
        // updateFCM runs only after an environment switch and only while the fragment is attached.
        // The flag is cleared either way.
        if (isAdded) {
            if (fcmUpdateAfterSync) {
                (requireActivity() as MainActivity).updateFCM()
            }
        }
        fcmUpdateAfterSync = false
        if (isAdded) {
            requireActivity().runOnUiThread {
                if (::reloadDataProgressBar.isInitialized) {
                    reloadDataProgressBar.visibility = View.GONE
                }
            }
        }
        // Cleared whether or not this fragment started the sync, which makes the reload entry
        // usable again.
        reloadDataInProgress = false
    }

    override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        // requireActivity throws when the fragment is detached; the try keeps that from escaping.
        // Both flags are reset afterwards in every case.
        try {
            requireActivity().runOnUiThread {
                if (::reloadDataProgressBar.isInitialized) {
                    reloadDataProgressBar.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        reloadDataInProgress = false
        fcmUpdateAfterSync = false
    }

    companion object {
        /**
         * The argument key that onCreateView reads to decide whether to show the back arrow.
         */
        val FRAGMENT_BACK = "showBackButton"
        fun newInstance(fragmentBack: Boolean): SettingsFragment {
            val fragment = SettingsFragment()
            val bundle = Bundle()
            bundle.putBoolean(FRAGMENT_BACK, fragmentBack)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onEventAppsSyncSuccess(
        call: Call<List<EventCode>>,
        response: Response<List<EventCode>>
    ) {
        // Looks for the entry whose eventCode matches the stored original event code, ignoring
        // case; the !! requires every entry to have a code. With one language the row is hidden.
        // With two or more, for example two language codes, it is shown and opens the chooser with
        // those languages as JSON. A null or empty list leaves the row as it is. A failed response
        // or no match hides the row.
        if (response.isSuccessful && response.body() != null) {
            val items = ArrayList(response.body()!!)
            for (item in items) {
                val originalEventCode = PreferenceHelper.getOriginalEventCode(requireContext())
                if (originalEventCode.equals(item.eventCode!!, ignoreCase = true)) {
                    val languages = item.languages
                    if (!languages.isNullOrEmpty()) {
                        if (languages.size == 1) {
                            changeLanguageLayout.visibility = View.GONE
                        } else {
                            changeLanguageLayout.visibility = View.VISIBLE
                            tvChangeLanguage.setOnClickListener {
                                val languageChooserIntent = Intent(requireContext(), EventLanguageChooserActivity::class.java)
                                languageChooserIntent.putExtra("back_button", true)
                                languageChooserIntent.putExtra("event_code_languages", Gson().toJson(item.languages))
                                // The chooser-shown flag is set before the chooser is started.
                                PreferenceHelper.setLanguageChooserShownFlag(true, requireContext())
                                (activity as MainActivity).startLanguageChooser(languageChooserIntent)
                            }
                        }
                    }
                    return
                }
            }
        }
        changeLanguageLayout.visibility = View.GONE
    }

    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable) {
        // A failed event-apps sync hides the language row.
        changeLanguageLayout.visibility = View.GONE
    }
}
