/*
 * Lets the user pick an event in one of four ways: typing a code, scanning a QR code, tapping a
 * configured demo button, or arriving with a code in the install referrer. It then checks that
 * code against the backend before closing. Every entry path writes a code into etEventCode and
 * triggers btnOk. The click handler either first fetches the event codes with their languages or
 * goes straight to a license check. A valid license leads to processEventCode, which stores the
 * event URL under "url_key", wipes event-specific local data, refreshes the FCM token and device
 * registration, obtains an access token and starts a full sync that decides whether the activity
 * finishes. The activity registers itself with SyncManager for full-sync, event-apps and license
 * callbacks in onCreate and removes them in onDestroy, while shared preferences carry the URL and
 * the progress flags between steps.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.MyApplication
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FcmUpdateCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ProximityNotificationUtils
import at.fenvaria.eventbert.qrcode.QrCodeScannerActivity
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.VersionUtils
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import java.io.IOException
import java.io.InputStream
import java.util.Properties
import retrofit2.Call
import retrofit2.Response

/**
 * Implements the three SyncManager callback interfaces so the instance itself can be registered;
 * the FCM callback is instead built per attempt inside processEventCode.
 */
class EventChooserActivity :
    AppCompatActivity(),
    TextView.OnEditorActionListener,
    FullSyncCallback,
    EventAppsSyncCallback,
    LicenseCheckCallback {
    val TAG = javaClass.simpleName
    /**
     * Becomes true only when the launching intent carries BACK_BUTTON set to true; onBackPressed
     * ignores presses while it is false.
     */
    var isBackButtonEnabled = false
    /**
     * Replaced by a fresh object on every processEventCode run and handed to SyncManager;
     * onDestroy deregisters it.
     */
    var fcmUpdateCallback: FcmUpdateCallback? = null
    lateinit var etEventCode: EditText
    lateinit var btnOk: Button
    lateinit var progressBar: ProgressBar
    lateinit var tvWarning: TextView
    lateinit var tvCopyright: TextView
    /**
     * Stops processEventCode from starting a second attempt while one is running; failure paths
     * reset it, success does not because success finishes the activity.
     */
    var syncInProgress = false
    /**
     * Trimmed text captured at the last OK click; onEventAppsSyncSuccess compares downloaded codes
     * against it even after the field text has been replaced by a language-specific code.
     */
    private var eventCodeInput: String = ""
    /**
     * Last list delivered by the event-apps sync; null before any sync and after a failed one.
     */
    var eventCodes: ArrayList<EventCode>? = null
    lateinit var tvCallToAction: TextView
    lateinit var demoLayoutMtms: ConstraintLayout
    lateinit var tvInstructions: TextView
    lateinit var tvDemoText: TextView
    lateinit var qrCodeLayoutMtms: ConstraintLayout
    var multiTapDetector: MultiTapDetector? = null
    lateinit var bannerView: ImageView
    lateinit var tvVersion: TextView
    lateinit var tvTitle: TextView
    /**
     * Text color for the branded labels, resolved in onCreate before applyConfig reads it; stays
     * white when the property is missing or unparsable.
     */
    private var foregroundColor: Int = Color.WHITE
    var qrCodeScanResultLauncher: ActivityResultLauncher<Intent>? = null
    var languageChooserResultLauncher: ActivityResultLauncher<Intent>? = null

    private lateinit var referrerClient: InstallReferrerClient
    /**
     * While true, each OK click saves the entered code as the original event code; a language
     * chooser result sets it to false so the language-specific code it returns does not overwrite
     * the code the user typed.
     */
    var storeOriginalEventCode = true

    /**
     * Keys shared with other screens, used both as intent extras and as shared preference keys.
     */
    companion object {
        const val NEW_EVENT_CHOSEN = "event_chosen"
        const val CORRECT_EVENT_CODE = "correct_eventcode"
        const val RETURN_FROM_INTENT_CHOOSER = "return_from_intent_chooser"
        const val SHOW_WARNING = "show_warning"
        const val BACK_BUTTON = "back_button"
        const val IGNORE_SET_EVENTCODE = "ignore_set_eventcode"
    }

    /**
     * Repeats the onCreate check when the running instance is reused: an event already configured
     * and the extra explicitly false close the screen. Without extras the value is null, null is
     * not equal to false, and the screen stays open.
     */
    override fun onNewIntent(intent: Intent) {
        val ignoreSetEventCode = intent.extras?.getBoolean(IGNORE_SET_EVENTCODE, false)
        Log.d(TAG, "ignoreSetEventCode: $ignoreSetEventCode")
        if (ignoreSetEventCode == false && checkEventCodeSet()) {
            Log.d(TAG, "eventCode already set - finish")
            this.finish()
        }
        super.onNewIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_event_chooser_mtms)
        super.onCreate(savedInstanceState)
        // A missing extras bundle yields null here, so only an intent that carries the extra as
        // false can close the screen. finish() does not stop this method, so the rest of onCreate
        // still runs.
        val ignoreSetEventCode = intent?.extras?.getBoolean(IGNORE_SET_EVENTCODE, false)
        Log.d(TAG, "ignoreSetEventCode: $ignoreSetEventCode")
        if (ignoreSetEventCode == false && checkEventCodeSet()) {
            Log.d(TAG, "eventCode already set - finish")
            this.finish()
        }

        // Registered before any request can start so SyncManager results reach this instance;
        // onDestroy removes the same three registrations.
        SyncManager.registerFullSyncCallback(this)
        SyncManager.registerEventAppSyncCallback(this)
        SyncManager.registerLicenseCheckCallback(this)

        try {
            // Opens a connection to the Play install referrer service; the listener runs later,
            // and any exception while setting up is only logged.
            referrerClient = InstallReferrerClient.newBuilder(this).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            Log.d(TAG, "install referrer: response ok")
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl: String? = response.installReferrer
                            Log.d(TAG, "referrer string: $referrerUrl")

                            // event code can be handed over with the referrer string
                            // we assume it does not contain an equals sign (no install referrer parameters)
                            if (!PreferenceHelper.isReferrerConsumed(this@EventChooserActivity)) {
                                // Only a non-empty referrer without "=" is treated as a code. For
                                // example, "demo" is submitted, while "utm_source=x" is ignored.
                                // The consumed flag is saved first so later launches never submit
                                // the same referrer again.
                                if (!referrerUrl.isNullOrEmpty() && !referrerUrl.contains("=")) {
                                    PreferenceHelper.setReferrerConsumed(this@EventChooserActivity, true)
                                    // These views are assigned further down in onCreate, so this
                                    // path relies on the referrer callback arriving after onCreate
                                    // has finished.
                                    etEventCode.setText(referrerUrl)
                                    btnOk.performClick()
                                }
                            }

                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            Log.d(TAG, "install referrer: feature not supported")
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            Log.d(TAG, "install referrer: service unavailable")
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    Log.d(TAG, "install referrer: service disconnected")
                }
            })
        } catch (e: Exception) {
            Log.d(TAG, "install referrer setup failed!")
            e.printStackTrace()
        }

        tvWarning = findViewById(R.id.tvEventChooserWarning)
        etEventCode = findViewById(R.id.etEventCode)
        btnOk = findViewById(R.id.eventChooserButton)
        progressBar = findViewById(R.id.eventChooserProgressBar)
        tvCopyright = findViewById(R.id.tvCopyright)
        tvCallToAction = findViewById(R.id.call_to_action)
        tvDemoText = findViewById(R.id.tvDemoText)
        tvInstructions = findViewById(R.id.tvInstructions)
        demoLayoutMtms = findViewById(R.id.demoButtonLayout)
        qrCodeLayoutMtms = findViewById(R.id.qr_code_scan)
        bannerView = findViewById(R.id.app_logo)
        tvTitle = findViewById(R.id.event_title)
        tvVersion = findViewById(R.id.tvVersion)

        // register activity result launchers
        qrCodeScanResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "QrCode result: ${result.data?.getStringExtra(QrCodeScannerActivity.QR_CODE_RESULT)}")
                // A missing extra becomes an empty string, which parseScannedCode rejects at once.
                parseScannedCode(result.data?.getStringExtra(QrCodeScannerActivity.QR_CODE_RESULT) ?: "")
            } else {
                Log.d(TAG, "QR Code scan cancelled")
            }
        }

        // Both launchers are registered in onCreate because the Activity Result API requires
        // registration before the activity is started.
        languageChooserResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Keeps the language-specific code submitted next from replacing the originally
                // typed event code.
                storeOriginalEventCode = false

                // The returned string replaces the field text and is submitted through the same OK
                // click handler as manual input.
                val chosenLanguage = result.data?.getStringExtra("chosen_language")
                etEventCode.setText(chosenLanguage)
                btnOk.performClick()
            }
        }

        // Color.parseColor throws for unknown formats such as "not-a-color", and the catch turns
        // that into white.
        foregroundColor =
            try {
                val colorStr = readPropertyByName(this, "foreground_color")
                if (!colorStr.isNullOrEmpty()) {
                    Color.parseColor(colorStr)
                } else {
                    Color.WHITE
                }
            } catch (e: Exception) {
                Color.WHITE
            }

        // applyConfig reads foregroundColor and the views found above, so it must run after both.
        applyConfig(this)
        initListeners()

        val toolbar: Toolbar = findViewById(R.id.eventChooserToolbar)
        // Read now, but the warning is shown only after the toolbar is set up.
        var showWarning = intent.getBooleanExtra(SHOW_WARNING, false)

        // The toolbar is hidden unless BACK_BUTTON is present and true; only that case enables
        // back navigation.
        if (intent == null || !intent.hasExtra(BACK_BUTTON)) {
            toolbar.visibility = View.INVISIBLE
        } else {
            if (intent.getBooleanExtra(BACK_BUTTON, false)) {
                isBackButtonEnabled = true
                setToolbarStyle(toolbar, getString(R.string.event_chooser_title))

                var drawable: Drawable? = ResourcesCompat.getDrawable(resources, R.drawable.baseline_arrow_back, null)

                // The arrow is tinted only once SyncManager holds styling, and navBarTintColor
                // must be a string that Color.parseColor accepts.
                if (SyncManager.styling != null) {
                    // BlendModeColorFilter exists from API 29 (Q); older versions use the
                    // PorterDuff overload instead.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        drawable?.colorFilter = BlendModeColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), BlendMode.SRC_ATOP)
                    } else {
                        // for Android Pie and older
                        drawable?.setColorFilter(Color.parseColor(SyncManager.styling?.navBarTintColor), PorterDuff.Mode.SRC_ATOP)
                    }
                }

                toolbar.navigationIcon = drawable

                toolbar.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                // Routes through onBackPressed so the same checks on the back flag and the stored
                // URL apply to the toolbar arrow.
                toolbar.setNavigationOnClickListener {
                    onBackPressed()
                }
            } else {
                toolbar.visibility = View.INVISIBLE
            }
        }

        // Set by callers that return the user here after a code turned out to be wrong.
        if (showWarning) {
            // incorrect eventcode
            showWarning(getString(R.string.event_chooser_incorrect_event_code_message))
        }
    }

    override fun onStart() {
        MyApplication.mainActivityResumed()
        super.onStart()
    }

    override fun onDestroy() {
        // Mirrors the registrations made in onCreate plus the FCM callback set by
        // processEventCode, so SyncManager keeps no reference to a destroyed activity.
        SyncManager.deregisterFullSyncCallback(this)
        SyncManager.deregisterEventAppsSyncCallback(this)
        SyncManager.deregisterFcmUpdateCallback()
        SyncManager.deregisterLicenseCheckCallback(this)

        super.onDestroy()
    }

    /**
     * Unless resetFlavor is false, also removes "url_key", so after a failed attempt
     * checkEventCodeSet returns false unless a flavor URL is configured. License warnings pass
     * false to keep the stored URL. The text is a warning sign, a space and the message, or just
     * the space and the message when the mark is turned off.
     */
    private fun showWarning(warning: String, renderExclamationMark: Boolean = true, resetFlavor: Boolean = true) {
        if (resetFlavor) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            prefs.edit().remove("url_key").apply()
        }

        var msg = ""

        if (renderExclamationMark) {
            msg = "\u26A0\uFE0F"
        }

        msg += " $warning"
        tvWarning.text = msg
        tvWarning.visibility = View.VISIBLE
    }

    /**
     * Finishes only when back navigation is enabled and an event URL is stored. Otherwise the
     * press is dropped without calling super, which keeps the user on this screen.
     */
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed - back button enabled: $isBackButtonEnabled")
        if (!isBackButtonEnabled) {
            return
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val projectCode = prefs.getString("url_key", "")
        if (!projectCode.isNullOrEmpty()) {
            finish()
        }
    }

    /**
     * While no new event has been chosen, leaving the screen sets RETURN_FROM_INTENT_CHOOSER in
     * preferences.
     */
    override fun onPause() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if (!prefs.getBoolean(NEW_EVENT_CHOSEN, false)) {
            prefs.edit().putBoolean(RETURN_FROM_INTENT_CHOOSER, true).apply()
        }

        super.onPause()
    }

    private fun parseScannedCode(scannedCode: String) {
        // The code expects a URL whose last path segment is "join" (any case) and whose
        // second-to-last segment is the qualified event id. For example,
        // ".../at.fenvaria.eventbert.demo/join" gives the segment "at.fenvaria.eventbert.demo", and
        // splitting on "." yields "demo".
        if (scannedCode.isNotEmpty() && scannedCode.endsWith("join", true)) {
            // A URL with fewer than two path segments gives index -1 and throws; that, like any
            // parse error, lands in the catch and the scan is ignored.
            try {
                val uri = Uri.parse(scannedCode)
                val host: String? = uri.host
                val parts: List<String> = uri.pathSegments
                val scannedEventCode = parts[(parts.size) - 2]
                if (host != null) {
                    // Scans are only acted on for these hosts and for event ids with the required
                    // prefix; anything else does nothing and shows no message.
                    val validUrl =
                        (
                            host.contains("app.scanhost.example") ||
                                host.contains("prod.events.example") || host.contains("stage.events.example") || host.contains("dev.events.example")
                        )

                    if (validUrl) {
                        if (scannedEventCode.startsWith("at.fenvaria.eventbert")) {
                            // Takes the text after the last dot, so a segment without any further
                            // dot beyond the prefix still yields its final part.
                            var eventCode = scannedEventCode.split(".").last()

                            // When an event is already configured the user must confirm the
                            // switch; otherwise the code is submitted at once.
                            if (checkEventCodeSet()) {
                                val messgage = String.format(getString(R.string.qr_code_switch_to_new_event_message), eventCode)
                                val dialog =
                                    AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.qr_code_switch_to_new_event_title))
                                        .setMessage(messgage)
                                        .setPositiveButton(
                                            getString(R.string.default_ok_button),
                                        ) { _, _ ->
                                            etEventCode.setText(eventCode)
                                            btnOk.performClick()
                                        }
                                        .setNegativeButton(getString(R.string.default_cancel_button)) { dialog, _ ->
                                            dialog.dismiss()
                                        }.create()
                                dialog.show()
                            } else {
                                etEventCode.setText(eventCode)
                                btnOk.performClick()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun applyConfig(context: Context) {
        tvTitle.text = ConfigUtils.getFlavorProperty(ConfigUtils.APP_NAME)
        tvTitle.setTextColor(foregroundColor)
        val demoCode = readPropertyByName(context, "demo_code")
        // The demo entry is hidden when no demo code is configured; the listener below checks the
        // code again before acting.
        if (demoCode.isNullOrEmpty()) {
            demoLayoutMtms.visibility = View.GONE
        }

        tvCallToAction.text = getStringResourceByNameFromProperties(this, "call_to_action")
        tvCallToAction.setTextColor(foregroundColor)

        val versionString = getString(R.string.event_chooser_mtms_version_prefix)
        tvVersion.text = String.format(versionString, VersionUtils.getVersionName(context))
        tvVersion.setTextColor(foregroundColor)

        tvInstructions.text = getStringResourceByNameFromProperties(this, "event_code_instruction_text")
        tvInstructions.setTextColor(foregroundColor)

        tvDemoText.text = getStringResourceByNameFromProperties(this, "demo_text")
        tvDemoText.setTextColor(foregroundColor)
        demoLayoutMtms.setOnClickListener {
            if (!demoCode.isNullOrEmpty()) {
                val message = AlertDialog.Builder(this)
                message.setMessage(getString(R.string.confirm_demo_button_dialog_text))
                message.setNegativeButton(getString(R.string.default_cancel_button)) { dialog, _ ->
                    dialog.dismiss()
                }

                message.setPositiveButton(
                    getString(R.string.confirm_dmeo_dialog_confirmation),
                ) { dialog, _ ->
                    etEventCode.setText(demoCode)
                    // callOnClick runs the same OK handler as a user tap, without the click sound
                    // or accessibility event that performClick adds.
                    btnOk.callOnClick()
                    dialog.dismiss()
                }

                message.show()
            }
        }

        val copyrightText = readPropertyByName(this, "copyright_text")
        tvCopyright.text = copyrightText
        tvCopyright.setTextColor(foregroundColor)

        val bannerName = readPropertyByName(context, "app_logo")
        if (!bannerName.isNullOrEmpty()) {
            // getIdentifier returns 0 for an unknown name, so app_logo must name an existing
            // drawable in this package.
            val id = resources.getIdentifier(bannerName, "drawable", context.applicationInfo.packageName)
            val bannerDrawable = ResourcesCompat.getDrawable(resources, id, null)
            bannerView.setImageDrawable(bannerDrawable)
        }

        val bannerLink = readPropertyByName(context, "app_logo_link")
        if (!bannerLink.isNullOrEmpty()) {
            bannerView.setOnClickListener {
                // Flags the return from the external chooser before leaving the app; unlike
                // onPause, this write does not depend on NEW_EVENT_CHOSEN.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(RETURN_FROM_INTENT_CHOOSER, true).apply()

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(bannerLink)
                startActivity(Intent.createChooser(intent, bannerLink))
            }
        }

        // A background image takes precedence over background_color; a color that fails to parse
        // leaves the layout background unchanged.
        val backgroundImage: String? = readPropertyByName(context, "bg_image")
        if (!backgroundImage.isNullOrEmpty()) {
            val id = resources.getIdentifier(backgroundImage, "drawable", context.applicationInfo.packageName)
            val bgDrawable = ResourcesCompat.getDrawable(resources, id, null)
            findViewById<ConstraintLayout>(R.id.eventChooserMainLAyout).background = bgDrawable
        } else {
            val backgroundColor = readPropertyByName(context, "background_color")
            if (!backgroundColor.isNullOrEmpty()) {
                try {
                    findViewById<ConstraintLayout>(R.id.eventChooserMainLAyout).setBackgroundColor(Color.parseColor(backgroundColor))
                } catch (e: Exception) {
                    Log.d(TAG, "Error parsing background color")
                }
            }
        }

        // Uses the built-in hint unless config.properties names a string resource for it.
        var eventCodeHint = getString(R.string.event_code_hint)
        val eventCodeHintProperty = getStringResourceByNameFromProperties(this, "event_code_hint")
        if (!eventCodeHintProperty.isNullOrEmpty()) {
            eventCodeHint = eventCodeHintProperty
        }

        etEventCode.hint = eventCodeHint
    }

    /**
     * Loads config.properties from the classpath on each call and returns the value for name, or
     * null when the key is absent. Only NotFoundException and IOException are turned into a null
     * result.
     */
    fun readPropertyByName(
        context: Context,
        name: String,
    ): String? {
        val resources: Resources = context.resources
        try {
            val rawResource: InputStream = context.classLoader.getResourceAsStream("config.properties")
            val properties = Properties()
            rawResource.use { properties.load(it) }
            return properties.getProperty(name, null)
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Unable to find the config file: " + e.message)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open config file")
        }

        return null
    }

    /**
     * Resolves a string resource by name at runtime; the name must exist, because id 0 is not a
     * valid string resource.
     */
    private fun getStringResourceByName(resourceName: String): String {
        return getString(getResources().getIdentifier(resourceName, "string", getPackageName()))
    }

    /**
     * Returns null only when the property is missing; a present property is always treated as a
     * string resource name.
     */
    private fun getStringResourceByNameFromProperties(
        context: Context,
        propertyName: String,
    ): String? {
        val name = readPropertyByName(context, propertyName)

        if (name != null) {
            return getStringResourceByName(name)
        }

        return null
    }

    /**
     * Wires the OK button, keyboard submit, QR entry and title tap detector; every submit path
     * ends in the OK handler.
     */
    private fun initListeners() {
        btnOk.setOnClickListener {
            // Blank or whitespace-only input is ignored without any message.
            if (etEventCode.text.toString().trim().isEmpty()) {
                return@setOnClickListener
            }

            eventCodeInput = etEventCode.text.toString().trim()

            if (storeOriginalEventCode) {
                PreferenceHelper.setOriginalEventCode(eventCodeInput, this)
            }

            // Without a stored language the first step fetches the event codes and their
            // languages; with a stored language the license check runs directly.
            if (PreferenceHelper.getChosenLanguage(this) == null) {
                syncEventApps()
            } else {
                checkEventCodeLicense()
            }
        }

        etEventCode.setOnEditorActionListener(this)
        qrCodeLayoutMtms.setOnClickListener {
            sendQrIntent()
        }

        // The title view feeds its tap counts to tapDetectorCallback.
        multiTapDetector = MultiTapDetector(tvTitle, tapDetectorCallback)
    }

    private fun sendQrIntent() {
        val intent = Intent(this, QrCodeScannerActivity::class.java)
        qrCodeScanResultLauncher?.launch(intent)
    }

    /**
     * Stores the flavor prefix, the processed code and "/" under "url_key", for example " demo\n"
     * becomes the prefix followed by "demo/". It then resets the SyncManager URL and asks for a
     * license check, whose outcome reaches the registered license callback methods.
     */
    private fun checkEventCodeLicense() {
        val context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val inputText = etEventCode.text.toString()

        if (inputText.isNotEmpty()) {
            val processedInput = processInput(inputText)
            prefs.edit().putString("url_key", getString(R.string.FLAVOR_URL_PREFIX) + processedInput + "/").apply()
            SyncManager.resetUrl(context, null)
            SyncManager.checkLicense(context)
        }
    }

    /**
     * Starts a switch to the entered event. It stores the URL, clears everything tied to the
     * previous event, then chains the FCM token request, device update, access token request and
     * full sync, and resolves in onFullSyncSuccess or onFullSyncFailure.
     */
    private fun processEventCode() {
        val context = this
        val processedInput: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val inputText = etEventCode.text.toString()

        // A second call while an attempt is running is ignored; every failure branch below sets
        // syncInProgress back to false.
        if (inputText.isNotEmpty() && !syncInProgress) {
            syncInProgress = true
            processedInput = processInput(inputText)
            prefs.edit().putString("url_key", getString(R.string.FLAVOR_URL_PREFIX) + processedInput + "/").apply()
            SyncManager.resetUrl(context, null)
            // Clears proximity alerts, the unread flag, the onboarding version and calendar
            // subscriptions, so nothing from the previous event carries over.
            ProximityNotificationUtils.cancelProximityAlerts(context)

            SyncManager.setUnreadNotification(false, context)
            PreferenceHelper.clearOnboardingVersion(context)
            PreferenceHelper.clearSubscribedCalendars(context)

            // remove all favourites cookies
            try {
                // Cookies are removed using the old favorites, so this must run before
                // clearFavorites empties that list; a failure here is logged and clearing
                // continues.
                val oldFavorites = FavoriteUtils.loadFavorites(this)
                MyCookieHandler.removeAllFavouriteCookies(oldFavorites, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            FavoriteUtils.clearFavorites(context)
            SyncFlagManager.clearAllSyncFlagsAndTimestamps(context)
            DatabaseHandler.clearAllTables(context)
            // Set before the network steps; each failure path writes false again and removes
            // "url_key".
            prefs.edit().putBoolean(NEW_EVENT_CHOSEN, true).apply()

            fcmUpdateCallback =
                object : FcmUpdateCallback {
                    // Runs after SyncManager has updated the FCM device; only then is an access
                    // token requested.
                    override fun onFcmUpdated(response: Response<FCMRegistration>) {
                        SyncManager.getToken(
                            object : AccessTokenCallback {
                                override fun onAccessTokenSuccess(
                                    call: Call<AccessTokenResponse>,
                                    response: Response<AccessTokenResponse>,
                                    context: Context,
                                ) {
                                    Log.d(TAG, "EventChooser onAccessTokenSuccess: ${response.body()?.accessToken}")

                                    // Rebuilds the SyncManager URL with the new token before the
                                    // first sync, which checks whether the event code is correct.
                                    SyncManager.resetUrl(this@EventChooserActivity, SyncManager.accessToken?.token)

                                    // first sync to check if event code is correct
                                    SyncManager.startFullSync(this@EventChooserActivity, SyncManager.accessToken, false)
                                }

                                override fun onAccessTokenFailure(
                                    call: Call<AccessTokenResponse>,
                                    t: Throwable,
                                    context: Context,
                                ) {
                                    // A token failure undoes the attempt: it hides progress, shows
                                    // a warning, releases the guard and clears the stored URL and
                                    // the new-event flag.
                                    progressBar.visibility = View.GONE
                                    showWarning(getString(R.string.event_chooser_connection_failed))
                                    syncInProgress = false

                                    prefs.edit().remove("url_key").apply()
                                    prefs.edit().putBoolean(NEW_EVENT_CHOSEN, false).apply()
                                }
                            },
                            this@EventChooserActivity,
                        )
                    }

                    // The throwable's message is read as an HTTP status. A message of "403" shows
                    // the license text and keeps "url_key". Any other message, including a
                    // non-numeric one that falls back to -1, clears the URL and the new-event
                    // flag.
                    override fun onFcmUpdateFailed(t: Throwable) {
                        Log.d(TAG, "onFcmUpdateFailed")
                        progressBar.visibility = View.GONE
                        syncInProgress = false

                        var httpError = -1
                        try {
                            httpError = t.message?.toInt() ?: -1
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // in case license check failed
                        if (httpError == 403) {
                            showWarning(getString(R.string.license_screen_text), true, false)
                        } else {
                            prefs.edit().remove("url_key").apply()
                            prefs.edit().putBoolean(NEW_EVENT_CHOSEN, false).apply()
                            showWarning(getString(R.string.event_chooser_connection_failed))
                        }
                    }
                }

            // Registered before the token request so the callback is in place by the time
            // updateFCMDevice reports back.
            SyncManager.registerFcmUpdateCallback(fcmUpdateCallback)

            // The token request is asynchronous; a failed task undoes the attempt just like the
            // other failure branches.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(
                OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        progressBar.visibility = View.GONE
                        showWarning(getString(R.string.event_chooser_connection_failed))
                        syncInProgress = false
                        prefs.edit().remove("url_key").apply()
                        prefs.edit().putBoolean(NEW_EVENT_CHOSEN, false).apply()
                        return@OnCompleteListener
                    }

                    // Get new FCM registration token
                    val token = task.result?.toString()
                    // The token is saved under "fcm_token" before updateFCMDevice is called.
                    prefs.edit().putString("fcm_token", token).apply()
                    SyncManager.updateFCMDevice(applicationContext)
                },
            )

            // These UI changes run right away, before the token task completes, so progress shows
            // for the whole chain.
            tvWarning.visibility = View.GONE
            val imm: InputMethodManager? = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(getWindow().decorView.rootView.windowToken, 0)
            progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Blocks input, the OK button and QR scanning until one of the event-apps callbacks restores
     * them.
     */
    private fun syncEventApps() {
        etEventCode.setFocusable(false)
        btnOk.setEnabled(false)
        qrCodeLayoutMtms.setOnClickListener(null)
        SyncManager.syncEventCodes(this)
    }

    /**
     * Trims the input and then removes any remaining line breaks. For example, " ab\ncd " becomes
     * "abcd", and an empty string is returned unchanged.
     */
    fun processInput(str: String): String {
        return if (str.isNotEmpty()) str.trim().replace("\n", "") else str
    }

    // five taps on the title cycle the backend environment
    private val tapDetectorCallback: (Int, Boolean) -> Unit = { count: Int, isFinalTap: Boolean ->
        if (isFinalTap) {
            // Acts only on the final tap of a sequence with at least five taps. It cycles the
            // stored host dev → prod → stage → dev, writes any other value (including the empty
            // default) back unchanged, and then reloads the event codes.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            val urlEntry = prefs.getString("current_host_url", "")

            if (count >= 5) {
                val newUrlEntry: String?

                when (urlEntry) {
                    "https://dev.events.example/" -> {
                        newUrlEntry = "https://prod.events.example/"
                        Toast.makeText(this, "production", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: production")
                    }
                    "https://prod.events.example/" -> {
                        newUrlEntry = "https://stage.events.example/"
                        Toast.makeText(this, "staging", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: staging")
                    }
                    "https://stage.events.example/" -> {
                        newUrlEntry = "https://dev.events.example/"
                        Toast.makeText(this, "dev", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: development")
                    }
                    else -> newUrlEntry = urlEntry
                }
                prefs.edit().putString("current_host_url", newUrlEntry).apply()
                syncEventApps()
            }
        }
    }

    /**
     * Submits on the IME Done action or on an Enter key-down, returning true to consume the event;
     * any other action is passed on.
     */
    override fun onEditorAction(
        textView: TextView?,
        actionId: Int,
        keyEvent: KeyEvent?,
    ): Boolean {
        if (textView?.text.toString().isNotEmpty() && (actionId == EditorInfo.IME_ACTION_DONE || keyEvent?.action == KeyEvent.ACTION_DOWN && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER)) {
            btnOk.callOnClick()
            return true
        }
        return false
    }

    /**
     * Applies the styling only after SyncManager has loaded it. The colors must be strings that
     * Color.parseColor accepts, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window color the
     * status bar.
     */
    fun setToolbarStyle(
        toolbar: Toolbar,
        title: String?,
    ) {
        if (SyncManager.styling != null) {
            val titleView: TextView = toolbar.findViewById(R.id.toolbar_title)
            titleView.textSize = SyncManager.styling!!.navBarTitleFontSize.toFloat()
            titleView.text = title ?: ""
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            titleView.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))

            setStatusBarColor()
        }
    }

    /**
     * Colors the status bar like the toolbar. statusBarDarkMode set to true asks for
     * light-appearance status bars, meaning dark icons.
     */
    private fun setStatusBarColor() {
        getWindow().setStatusBarColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
        if (SyncManager.styling?.statusBarDarkMode == true) {
            WindowInsetsControllerCompat(
                getWindow(),
                findViewById(android.R.id.content),
            ).isAppearanceLightStatusBars = true
        } else {
            WindowInsetsControllerCompat(
                getWindow(),
                findViewById(android.R.id.content),
            ).isAppearanceLightStatusBars = false
        }
    }

    /**
     * Progress updates go through runOnUiThread, so this callback need not arrive on the main
     * thread. Only a successful "MENU_ITEMS" sync marks the code correct, sets RESULT_OK and
     * finishes; other keys just hide the progress bar and leave syncInProgress set.
     */
    override fun onFullSyncSuccess(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>,
    ) {
        Log.d(TAG, "full sync success")
        runOnUiThread {
            progressBar.visibility = View.GONE
        }

        var syncMenuItems = false
        for (key: String in queuedSyncs) {
            Log.d(TAG, "onFullSyncSuccess for: $key")
            when (key) {
                "MENU_ITEMS" -> {
                    PreferenceManager
                        .getDefaultSharedPreferences(this@EventChooserActivity)
                        .edit()
                        .putBoolean(CORRECT_EVENT_CODE, true)
                        .apply()
                    syncMenuItems = true
                    this@EventChooserActivity.setResult(Activity.RESULT_OK, Intent())
                }
            }
        }

        if (syncMenuItems) {
            // correct event code has been set
            this@EventChooserActivity.finish()
        }
    }

    /**
     * Releases the guard and undoes the stored URL and new-event flag whatever failed; the
     * incorrect-code warning appears only when "MENU_ITEMS" is among the queued syncs.
     */
    override fun onFullSyncFailure(
        queuedSyncs: ArrayList<String>,
        responseMap: HashMap<String, Any>,
    ) {
        Log.d(TAG, "full sync failed")
        syncInProgress = false

        runOnUiThread {
            progressBar.visibility = View.GONE
        }

        for (key: String in queuedSyncs) {
            when (key) {
                "MENU_ITEMS" -> {
                    runOnUiThread {
                        showWarning(getString(R.string.event_chooser_incorrect_event_code_message))
                    }
                }
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.edit().remove("url_key").apply()
        prefs.edit().putBoolean(NEW_EVENT_CHOSEN, false).apply()
    }

    /**
     * A successful response with a null body goes straight to the license check, while a
     * non-successful response starts nothing. With a body, matching runs only while no language
     * has been chosen.
     */
    override fun onEventAppsSyncSuccess(
        call: Call<List<EventCode>>,
        response: Response<List<EventCode>>,
    ) {
        if (response.isSuccessful) {
            val allEventCodes = response.body()?.toMutableList()

            // there are no eventcode languages
            if (allEventCodes == null) {
                checkEventCodeLicense()
            } else {
                eventCodes = ArrayList(allEventCodes)

                // only do this the first time we set the event code
                val chosenLanguage = PreferenceHelper.getChosenLanguage(this)
                if (chosenLanguage == null) {
                    var eventCodeFound = false

                    // For a matching code (case-insensitive), exactly one language submits that
                    // language's code, several languages open the chooser, and none falls back to
                    // the typed code. Without any match the typed code is checked after the loop.
                    for (eventCode in eventCodes!!) {
                        if (eventCode.eventCode?.equals(eventCodeInput, true) == true) {
                            if (!eventCode.languages.isNullOrEmpty()) {
                                if (eventCode.languages?.size == 1) {
                                    // in case we just have one language, we do not show a dialog
                                    etEventCode.setText(eventCode.languages!![0].eventCode)
                                    checkEventCodeLicense()
                                } else {
                                    val intent =
                                        Intent(
                                            this,
                                            EventLanguageChooserActivity::class.java,
                                        )
                                    intent.putExtra(BACK_BUTTON, false)
                                    intent.putExtra("event_code_languages", Gson().toJson(eventCode.languages))
                                    intent.putExtra("event_code_input", eventCodeInput)

                                    languageChooserResultLauncher?.launch(intent)
                                }
                                eventCodeFound = true
                            } else {
                                checkEventCodeLicense()
                            }
                        }
                    }

                    // in case there are no languages available or assigned to this eventcode
                    // we just check the regular eventcode
                    if (!eventCodeFound) {
                        checkEventCodeLicense()
                    }
                }
            }
        }

        // Input, the OK button and QR scanning are restored on every success path, mirroring what
        // syncEventApps disabled.
        etEventCode.setFocusable(true)
        etEventCode.setFocusableInTouchMode(true)
        btnOk.setEnabled(true)
        qrCodeLayoutMtms.setOnClickListener {
            sendQrIntent()
        }
    }

    /**
     * Drops the cached list, restores the controls and shows the connection warning, which also
     * clears "url_key".
     */
    override fun onEventAppsSyncFailure(
        call: Call<List<EventCode>>,
        t: Throwable,
    ) {
        eventCodes = null
        etEventCode.setFocusable(true)
        etEventCode.setFocusableInTouchMode(true)
        btnOk.setEnabled(true)
        qrCodeLayoutMtms.setOnClickListener {
            sendQrIntent()
        }
        showWarning(getString(R.string.event_chooser_connection_failed))
    }

    /**
     * A flavor URL in the build config always counts as a configured event; otherwise a non-empty
     * "url_key" is required.
     */
    private fun checkEventCodeSet(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var installEventCode = ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)

        if (installEventCode.isNullOrEmpty()) {
            installEventCode = prefs.getString("url_key", null)
            Log.d(TAG, "checkEventCodeSet: $installEventCode")

            if (installEventCode == null || installEventCode.isEmpty()) {
                return false
            }
        }

        return true
    }

    /**
     * Only license_valid equal to true continues to processEventCode; false or a missing body
     * stores an invalid license and shows the license text, keeping "url_key".
     */
    override fun onLicenseCheckSuccess(
        call: Call<EventCode>,
        response: Response<EventCode>,
    ) {
        if (response.body()?.license_valid == true) {
            PreferenceHelper.saveLicenseState(this, true)
            processEventCode()
        } else {
            PreferenceHelper.saveLicenseState(this, false)
            showWarning(getString(R.string.license_screen_text), true, false)
        }
    }

    /**
     * Only a message of "404" shows the incorrect-code warning; other failures leave the form as
     * it is, with no message.
     */
    override fun onLicenseCheckFailure(t: Throwable) {
        if (t.message == "404") {
            showWarning(getString(R.string.event_chooser_incorrect_event_code_message))
        }
    }
}
