/*
 * Lets the user pick an event from a server-fetched list, the guest button or a scanned QR code,
 * then clears local data of any earlier event and runs the initial sync for the chosen one.
 * onCreate starts syncEventCodes, and the EventAppsSyncCallback methods fill the grid and set up
 * the guest button. The login button leads, through a language dialog when needed, to
 * startInitialSync, which goes through the Firebase token and FCM update to the full sync. The
 * FullSyncCallback methods then finish the activity. syncInProgress, the adapter's
 * selectedPosition and chosenLanguage are shared by these handlers, and each failure opens the
 * offline dialog, whose retry restarts the matching sync.
 */
package at.fenvaria.eventbert.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FcmUpdateCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.apiclient.SyncTypeObject
import at.fenvaria.eventbert.data.EventCode
import at.fenvaria.eventbert.data.FCMRegistration
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ProximityReceiver
import at.fenvaria.eventbert.notification.ProximityNotificationUtils
import at.fenvaria.eventbert.qrcode.QrCodeScannerActivity
import at.fenvaria.eventbert.ui.offlinescreen.OfflineScreenDialogFragment
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.EventChooserListAdapter
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.MultiTapDetector
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import jp.wasabeef.glide.transformations.RoundedCornersTransformation
import retrofit2.Call
import retrofit2.Response
import java.io.IOException
import java.util.Locale
import java.util.Properties

class EventChooserListActivity : AppCompatActivity(), EventAppsSyncCallback, FullSyncCallback {


    val TAG = EventChooserListActivity::class.java.simpleName
    /**
     * Set by startInitialSync to the code it syncs, which is either a list item's code or a
     * language's own event code.
     */
    var selectedEventCode: String = ""
    /**
     * Holds the language picked in the language dialog only between the item click and the start
     * of the sync. A null value at dialog dismissal is read as a cancel.
     */
    var chosenLanguage: EventCode.Language? = null
    var eventCodes: ArrayList<EventCode>? = null
    var eventCodeListAdapter: EventChooserListAdapter? = null
    /**
     * True from startInitialSync until a full sync result or an FCM update failure arrives. While
     * true, the login button ignores clicks.
     */
    var syncInProgress: Boolean = false
    var loginButton: Button? = null
    var loginButtonCardView: CardView? = null
    var headerImageView: ImageView? = null
    var headerBoxTitle: TextView? = null
    var headerBoxButton: Button? = null
    var searchLayout: ConstraintLayout? = null
    var loadingLayout: ConstraintLayout? = null
    var mainLayout: ConstraintLayout? = null
    var loadingIndicator: ProgressBar? = null
    var searchLabel: TextView? = null
    var qrCodeButton: ImageButton? = null
    var eventCodeRecyclerView: RecyclerView? = null
    var emptyStateLayout: ConstraintLayout? = null
    var qrCodeScanResultLauncher: ActivityResultLauncher<Intent>? = null
    var multiTapDetector: MultiTapDetector? = null
    var emptyStateRefreshButton: ImageView? = null
    var fcmUpdateCallback: FcmUpdateCallback? = null
    var toolbar: Toolbar? = null

    /**
     * Toggles the grid selection. For example, with nothing selected (-1), tapping item 3 selects
     * it, shows the login button and disables the guest button. Tapping item 5 then only moves the
     * selection, because the button is already shown. Tapping 5 again clears the selection to -1,
     * hides the login button and re-enables the guest button.
     */
    val eventChooserListItemClickListener: EventChooserListAdapter.EventCodeListClickListener = object : EventChooserListAdapter.EventCodeListClickListener {
        override fun onItemClick(view: View, pos: Int) {
            Log.d(TAG,"eventChooserListItem onItemClick: "+pos)
            // Drops any language left over from an earlier dialog, so the next dismissal is judged
            // only by a fresh pick.
            chosenLanguage = null
            val previousSelectedPos: Int? = eventCodeListAdapter?.selectedPosition

            if(eventCodeListAdapter?.selectedPosition!=pos) {
                eventCodeListAdapter?.selectedPosition = pos
                if(previousSelectedPos==-1) {
                    showLoginButton()
                    disableGuestButton()
                }
            } else {
                eventCodeListAdapter?.selectedPosition = -1
                hideLoginButton()
                enableGuestButton()
            }
            // A full rebind is needed because both the old and the new selected cell change their
            // look.
            eventCodeListAdapter?.notifyDataSetChanged()
        }
    }



    // five taps on the header image cycle the backend: production -> staging -> development -> production
    private val tapDetectorCallback: (taps: Int, isLastTap: Boolean) -> Unit = { taps, isLastTap ->
        Log.d(TAG,"onTapDetectorCallback")
        if(isLastTap) {
            Log.d(TAG,"isLastTap")
            // The host URL lives in default shared preferences under "current_host_url". A stored
            // value that matches none of the three cases, including the empty default, is written
            // back unchanged.
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            var activeUrl = prefs.getString("current_host_url","")
            if(taps>=5) {
                Log.d(TAG,"taps>=5")
                when(activeUrl) {
                    "https://api-dev.example/" -> {
                        Toast.makeText(this, "production", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: production")
                        activeUrl = "https://api.example/"
                    }
                    "https://api-stg.example/" -> {
                        Toast.makeText(this, "dev", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: development")
                        activeUrl = "https://api-dev.example/"
                    }
                    "https://api.example/" -> {
                        Toast.makeText(this, "staging", Toast.LENGTH_SHORT).show()
                        Log.d(TAG, "environment switched to: staging")
                        activeUrl = "https://api-stg.example/"
                    }
                }
                prefs.edit()
                    .putString("current_host_url", activeUrl)
                    .apply()
                // Reloads the list at once so it comes from the newly chosen backend.
                syncEventCodes()
            }
        }
    }


    /**
     * Retry handler given to every offline dialog here. A full-sync retry fetches a valid token
     * again and restarts the full sync. An apps retry only reloads the event list.
     */
    val offlineCallback: OfflineScreenDialogFragment.OfflineScreenCallback = object : OfflineScreenDialogFragment.OfflineScreenCallback {
        override fun onRetry(retryType: String) {
            if(retryType == OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL) {
                // retry Initial Sync
                val token = SyncManager.getValidToken(this@EventChooserListActivity)
                SyncManager.startFullSync(this@EventChooserListActivity,token,false,true)
            } else if(retryType == OfflineScreenDialogFragment.RETRY_SYNC_APPS ) {
                // retry init
                syncEventCodes()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG,"onCreate")
        setContentView(R.layout.event_chooser_list_activity)
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        // The result is null when the intent has no extras. Only an explicit false runs the check
        // below, so an intent without extras skips it.
        val ignoreSetEventCode = intent?.getExtras()?.getBoolean(IGNORE_SET_EVENTCODE,false)
        Log.d(TAG,"ignoreSetEventCode: "+ignoreSetEventCode)
        if(ignoreSetEventCode == false) {
            if(checkEventCodeSet()) {
                Log.d(TAG,"eventCodeAlreadySet - finish")
                finish()
            }
        }
        // Both registrations are undone in onDestroy. Until then, list and full sync results are
        // delivered to this activity.
        SyncManager.registerEventAppSyncCallback(this)
        SyncManager.registerFullSyncCallback(this)

        emptyStateLayout = findViewById(R.id.eventChooserListEmptyStateLayout)
        emptyStateRefreshButton = findViewById(R.id.eventChooserListReloadButton)
        emptyStateRefreshButton?.setColorFilter(ResourcesCompat.getColor(getResources(),
            android.R.color.darker_gray, null))
        headerImageView = findViewById(R.id.headerBoxImage)
        headerBoxTitle = findViewById(R.id.headerBoxTitle)
        headerBoxButton = findViewById(R.id.headerBoxButton)
        loginButton = findViewById(R.id.loginButton)
        loginButtonCardView = findViewById(R.id.loginButtonCardView)
        toolbar = findViewById(R.id.eventChooserListToolbar)
        searchLayout = findViewById(R.id.searchBox)
        searchLabel = findViewById(R.id.searchLabel)
        qrCodeButton = findViewById(R.id.qr_code_scan)
        loadingLayout = findViewById(R.id.loadingLayout)
        mainLayout = findViewById(R.id.mainLayout)
        loadingIndicator = findViewById(R.id.loadingIndicator)
        eventCodeRecyclerView = findViewById(R.id.eventCodeRecyclerView)

        // Setup order matters. The views must be looked up first, because every step from here on
        // reads the fields filled above.
        initToolbar(intent)
        loadHeaderImage()
        applyConfig(this)

        initListeners()
        syncEventCodes()

        // The scan result launcher is registered during onCreate, as the Activity Result API needs
        // registration before the activity is started. qrCodeButton launches it later.
        qrCodeScanResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if(result.resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "QrCode result: ${result.data?.getStringExtra(QrCodeScannerActivity.QR_CODE_RESULT)}")
                // A missing result string becomes empty, which parseScannedCode ignores.
                parseScannedCode(result.data?.getStringExtra(QrCodeScannerActivity.QR_CODE_RESULT)?:"")
            } else {
                Log.d(TAG,"QR Code scan cancelled")
            }
        }
    }

    private fun initToolbar(intent: Intent) {
        // A back arrow appears only when BACK_BUTTON is present and true. In every other case the
        // toolbar is hidden.
        if (intent.hasExtra(BACK_BUTTON)) {
            if (intent.getBooleanExtra(BACK_BUTTON, false)) {
                setToolbarStyle(toolbar!!, getString(R.string.settings_title))
                val upArrow: Drawable? = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_arrow_back, null)

                if (SyncManager.styling != null) {
                    // BlendModeColorFilter exists only from API 29 (Q), so older devices get the
                    // PorterDuff form of the same SRC_ATOP tint.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        upArrow?.setColorFilter(
                            Color.parseColor(SyncManager.styling?.navBarTintColor),
                            PorterDuff.Mode.SRC_ATOP
                        )
                    } else {
                        upArrow?.colorFilter = BlendModeColorFilter(
                            Color.parseColor(
                                SyncManager.styling?.navBarTintColor
                            ), BlendMode.SRC_ATOP
                        )
                    }
                }
                toolbar?.navigationIcon = upArrow
                toolbar?.setNavigationContentDescription(R.string.content_label_toolbar_back_button)
                // The arrow behaves exactly like the system back action.
                toolbar?.setNavigationOnClickListener {
                    this.onBackPressed()
                }
            } else {
                toolbar?.visibility = View.GONE
            }
        } else {
            toolbar?.visibility = View.GONE
        }
    }

    private fun loadHeaderImage() {
        // Crops to the view's size, then rounds all four corners with a radius of 10 and a margin
        // of 0.
        val options: RequestOptions = RequestOptions()
            .transform(
                CenterCrop(),
                RoundedCornersTransformation(
                    10,
                    0,
                    RoundedCornersTransformation.CornerType.ALL
                )
            )
        val url: String = "R.drawable.schnitzeljagd_header"

        Glide
            .with(this)
            .load(R.drawable.schnitzeljagd_header)
            .apply(options)
            .into(headerImageView!!)
        // The tag holds a text label of the loaded resource, not a real URL.
        headerImageView?.tag = url
    }

    /**
     * Reads optional keys from config.properties and leaves the layout defaults alone for any key
     * that is missing or empty. Colors go through Color.parseColor, which throws
     * IllegalArgumentException on a malformed value. That exception is caught, so the button keeps
     * its default look.
     */
    private fun applyConfig(context: Context) {
        var tmp = readPropertyByName(context, "demo_button_foreground_color")
        if(!tmp.isNullOrEmpty()) {
            try {
                loginButton?.setTextColor(Color.parseColor(tmp))
            } catch (e: Exception) {
                Log.d(TAG,"Error parsing button text color")
            }
        }
        tmp = readPropertyByName(context, "demo_button_background_color")
        if(!tmp.isNullOrEmpty()) {
            try {
                val radius = 5f
                // Eight values give an x and y radius for each of the four corners, so every
                // corner is rounded by 5.
                val radii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
                val backgroundShape = ShapeDrawable(RoundRectShape(radii, null, null))
                backgroundShape.paint.setColor(Color.parseColor(tmp))
                loginButton?.setBackground(backgroundShape)
            } catch (e: Exception) {
                Log.d(TAG,"Error parsing button background color")
            }
        }

        tmp = readPropertyByName(context, "event_code_list_header_image")
        if(!tmp.isNullOrEmpty()) {
            try {
                val res: Resources = getResources()
                // The property names a drawable resource. getIdentifier returns 0 for an unknown
                // name, and getDrawable then throws Resources.NotFoundException, which the catch
                // below handles.
                val resID: Int = res.getIdentifier(tmp, "drawable", context.getApplicationInfo().packageName)
                val drawable: Drawable? = ResourcesCompat.getDrawable(res, resID, null)
                headerImageView?.setImageDrawable(drawable)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }

        tmp = readPropertyByName(context, "event_code_list_header_text")
        if(!tmp.isNullOrEmpty()) {
            // The header text is shown literally, while the subtitle below is the name of a string
            // resource that is looked up first.
            headerBoxTitle?.setText(tmp)
        } else {
            headerBoxTitle?.visibility = View.GONE
        }

        tmp = readPropertyByName(context, "event_code_list_subtitle")
        if(!tmp.isNullOrEmpty()) {
            val res: Resources = getResources()
            val resID: Int = res.getIdentifier(tmp, "string", getPackageName())
            val msg: String? =
                getResources().getString(resID)
            if(msg?.isNotEmpty()!!) {
                Log.d(TAG,"set subtitle: "+msg)
                searchLabel?.visibility = View.VISIBLE
                searchLabel?.text = msg
            } else {
                searchLabel?.visibility = View.GONE
            }
        } else {
            searchLabel?.visibility = View.GONE
        }
    }

    /**
     * Accepts only URLs ending in "join", in any case, whose host contains one of the listed
     * hosts. The path segment before the last must start with "at.fenvaria.eventbert", and the event
     * code is the text after its last dot. Example: ".../at.fenvaria.eventbert.demo/join" gives
     * "demo". With fewer than two segments the index is -1 and the thrown exception is caught.
     */
    private fun parseScannedCode(scannedCode: String) {
        if(scannedCode.isNotEmpty()) {
            if(scannedCode.endsWith("join",true)) {
                try {
                    val uri = Uri.parse(scannedCode)
                    val host = uri.host
                    val segments = uri.pathSegments
                    // For a path like ".../at.fenvaria.eventbert.demo/join", this takes the
                    // segment before "join".
                    val destUrl = segments[segments.size-2]
                    // A substring match, so any host that contains one of these names is accepted.
                    // A URL whose host contains none of them is ignored silently.
                    if( (host != null) &&
                        (   host.contains("app.example") ||
                            host.contains("api.example") ||
                            host.contains("api-stg.example") ||
                            host.contains("api-dev.example")
                        )
                    ) {
                        if(!destUrl.startsWith("at.fenvaria.eventbert") ) {
                            return
                        }
                        val chosenEventCode = destUrl.split(".").last()

                        // If an event is already stored, the user must confirm the switch.
                        // Otherwise the scanned event is selected right away.
                        if(checkEventCodeSet()) {
                            var message = getString(R.string.qr_code_switch_to_new_event_message)
                            message = String.format(message,chosenEventCode)
                            AlertDialog.Builder(this)
                                .setTitle(getString(R.string.qr_code_switch_to_new_event_title))
                                .setMessage(message)
                                .setPositiveButton(getString(R.string.default_ok_button)) { dialog, which ->
                                    if(eventCodeListAdapter?.setSelectedItem(chosenEventCode)==true) {
                                        eventCodeListAdapter?.notifyDataSetChanged()
                                        showLoginButton()
                                        disableGuestButton()
                                        // Clicking login in code runs the same handler as a tap,
                                        // so a multi-language event still gets the language
                                        // dialog.
                                        loginButton?.performClick()
                                    }
                                }
                                .setNegativeButton(getString(R.string.default_cancel_button)) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        } else {
                            if(eventCodeListAdapter?.setSelectedItem(chosenEventCode)==true) {
                                eventCodeListAdapter?.notifyDataSetChanged()
                                showLoginButton()
                                disableGuestButton()
                                loginButton?.performClick()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun initListeners() {
        // Five or more taps on the header image cycle the backend through tapDetectorCallback.
        multiTapDetector = MultiTapDetector(headerImageView!!, tapDetectorCallback)

        loginButton?.setOnClickListener{
            // Does nothing when no item is selected or a sync is already running.
            val selectedItem = eventCodeListAdapter?.getSelectedItem()
            if(selectedItem!=null) {
                if(!syncInProgress) {
                    val eventCodeString = selectedItem.eventCode
                    val languages = selectedItem.languages
                    if(!languages.isNullOrEmpty()) {
                        // With exactly one language, or none, the item's own eventCode is synced,
                        // not the language's code.
                        if(languages.size > 1) {
                            showLanguageDialog(selectedItem)
                            return@setOnClickListener
                        }
                    }
                    startInitialSync(eventCodeString!!)
                }
            }
        }

        qrCodeButton?.setOnClickListener {
            val intent = Intent(this, QrCodeScannerActivity::class.java)
            qrCodeScanResultLauncher?.launch(intent)
        }

        // The login button is hidden and the guest button disabled while the list reloads.
        // checkIfGuestButtonShouldBeShown enables the guest button again only if the new list has
        // a guest event.
        emptyStateRefreshButton?.setOnClickListener {
            Log.d(TAG,"empty state refresh")
            hideLoginButton()
            disableGuestButton()
            syncEventCodes()
        }
    }

    /**
     * Shows one row per language title, in the order of selectedItem.languages, so a row index
     * maps straight to a language.
     */
    private fun showLanguageDialog(selectedItem: EventCode) {
        val languages = selectedItem.languages
        if (!languages.isNullOrEmpty() && languages.size >= 1) {
            Log.d(TAG,"start language selection")
            val optionsList: MutableList<String> = mutableListOf()
            languages.forEach { lang ->
                optionsList.add(lang.langTitle!!)
            }
            val builder = AlertDialog.Builder(this)
            val arrayAdapter = ArrayAdapter<String>(this, R.layout.layout_custom_list_dialog_cell)
            optionsList.map { arrayAdapter.add(it) }
            val dialogTitle = SpannableString(getString(R.string.event_chooser_language_dialog_title))

            // Flag 0 is enough here because the span covers the whole title.
            dialogTitle.setSpan(
                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                0, dialogTitle.length,
                0
            )
            builder.setTitle(dialogTitle)

            // Row index which picks the language. For example, with languages [de, en], a tap on
            // row 1 syncs en's eventCode.
            builder.setAdapter(arrayAdapter) { dialog, which ->
                Log.d(TAG, "language dialog on click: $which")
                selectedItem.languages?.let { languages ->
                    if(which<languages.size) {
                        chosenLanguage = languages.get(which)
                    }
                }
                if(chosenLanguage!=null) {
                    val localeEventCode = chosenLanguage?.eventCode
                    startInitialSync(localeEventCode!!)
                    chosenLanguage = null
                }
            }
            // Runs on every close. It clears the selection and restores the buttons whenever
            // chosenLanguage is null at that moment, for example after back or an outside tap.
            builder.setOnDismissListener {
                Log.d(TAG, "Language Dialog dismiss")
                if (chosenLanguage == null) {
                    eventCodeListAdapter?.selectedPosition = -1
                    eventCodeListAdapter?.notifyDataSetChanged()
                    enableGuestButton()
                    hideLoginButton()
                }
            }
            val langDialog = builder.create()
            langDialog.show()
        }
    }

    /**
     * Switches the app to a new event. It stores the event URL, clears everything kept for the
     * previous event, and then starts the FCM and token chain that leads to the full sync.
     */
    private fun startInitialSync(eventCodeString: String) {
        syncInProgress = true
        selectedEventCode = eventCodeString
        showLoadingLayout()
        val context: Context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // For example, eventCodeString "demo" gives the FLAVOR_URL_PREFIX string followed by
        // "demo/".
        val flavorUrl = getString(R.string.FLAVOR_URL_PREFIX) + eventCodeString + "/"
        Log.d(TAG,"flavorUrl: $flavorUrl")
        // checkEventCodeSet reads this key, so from here on an event counts as chosen until a
        // failure below removes the key again.
        prefs.edit().putString("url_key", flavorUrl).apply()
        SyncManager.resetUrl(context, null)

        // cancel proximity alerts
        ProximityNotificationUtils.cancelProximityAlerts(context)

        SyncManager.setUnreadNotification(false, context)

        PreferenceHelper.clearOnboardingVersion(context)
        PreferenceHelper.clearSubscribedCalendars(context)

        //Remove Favorites
        val favorites = FavoriteUtils.loadFavorites(context)
        // The cookies are removed before the favorites list is cleared, because their removal
        // needs the loaded list.
        MyCookieHandler.removeAllFavouriteCookies(favorites, context)
        FavoriteUtils.clearFavorites(context)

        SyncFlagManager.clearAllSyncFlagsAndTimestamps(context)
        // Sync flags are cleared together with the tables, so the coming full sync fetches
        // everything again and does not skip any stored data.
        DatabaseHandler.clearAllTables(context)

        // mark that user has chosen an event
        prefs.edit().putBoolean("event_chosen", true).apply()

        // Called by SyncManager after updateFCMDevice. On success it fetches the token and passes
        // it to StartInitialSyncTokenCallback, which gets the activity and the preferences.
        fcmUpdateCallback = object : FcmUpdateCallback{
            override fun onFcmUpdated(response: Response<FCMRegistration>) {
                SyncManager.getToken(StartInitialSyncTokenCallback(this@EventChooserListActivity, prefs), this@EventChooserListActivity)
            }

            override fun onFcmUpdateFailed(t: Throwable) {
                syncInProgress = false
                hideLoadingLayout()
                var httpCode = -1
                try {
                    // The HTTP code is read from the exception message. A null message gives -1,
                    // and a non-numeric one throws NumberFormatException, which leaves -1. For
                    // example, a message of "403" gives 403 and the license dialog.
                    httpCode = t.message?.toInt() ?: -1
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Both branches forget the chosen event, so checkEventCodeSet reports none again.
                // A 403 also shows the license dialog, any other failure the offline screen.
                if(httpCode == 403) { // If HTTP = 403 show license Screen
                    AlertDialog.Builder(this@EventChooserListActivity)
                        .setTitle(getString(R.string.license_screen_title))
                        .setMessage(getString(R.string.license_screen_text))
                        .setPositiveButton(
                            getString(R.string.default_ok_button),
                            { dialog, whichButton -> dialog?.dismiss() })
                        .show()

                    prefs.edit().remove("url_key").apply()
                    prefs.edit().putBoolean("event_chosen", false).apply()
                } else {
                    prefs.edit().remove("url_key").apply()
                    prefs.edit().putBoolean("event_chosen", false).apply()
                    showOfflineFragment(httpCode, OfflineScreenDialogFragment.RETRY_SYNC_APPS, offlineCallback, true, getString(R.string.offline_screen_back_button_text))
                }
            }
        }
        // The callback is registered before the token request, so it is in place when
        // updateFCMDevice reports back.
        SyncManager.registerFcmUpdateCallback(fcmUpdateCallback)
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                prefs.edit().remove("url_key").apply()
                prefs.edit().putBoolean("event_chosen", false).apply()
                // A failed token fetch resets the event keys and offers a full-sync retry without
                // a dismiss button.
                showOfflineFragment(OfflineScreenDialogFragment.UNDEFINDED_ERROR, OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL, offlineCallback, false)
                return@OnCompleteListener
            }
            val token = task.result?.toString()
            // Stored so that updateFCMDevice can read the token from preferences.
            prefs.edit().putString("fcm_token", token).apply()

            SyncManager.updateFCMDevice(applicationContext)

        })
    }

    /**
     * An event counts as set when the build flavor defines FLAVOR_URL, whatever the preferences
     * hold. Otherwise it counts as set only when url_key is stored and not empty.
     */
    private fun checkEventCodeSet(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val urlToken: String? = ConfigUtils.getFlavorProperty(ConfigUtils.FLAVOR_URL)
        if(!urlToken.isNullOrEmpty()) {
            return true
        }
        val urlKey: String? = prefs.getString("url_key",null)
        Log.d(TAG,"checkEventCodeSet: "+urlKey)
        if(urlKey.isNullOrEmpty()) {
            return false
        }
        return true
    }

    override fun onDestroy() {
        SyncManager.deregisterEventAppsSyncCallback(this)
        SyncManager.deregisterFullSyncCallback(this)
        // Clears the FCM callback that startInitialSync registered, if one was registered.
        SyncManager.deregisterFcmUpdateCallback()
        super.onDestroy()
    }

    /**
     * The default empty code means the list is fetched without a language. Results always come
     * back through onEventAppsSyncSuccess or onEventAppsSyncFailure.
     */
    private fun syncEventCodes(languageCode: String = "") {
        showLoadingLayout()
        if(languageCode.isEmpty()) {
            SyncManager.syncEventCodes(this)
        } else {
            SyncManager.syncEventCodes(this, languageCode)
        }
    }

    override fun onEventAppsSyncSuccess(call: Call<List<EventCode>>, response: Response<List<EventCode>>) {
        // A response can reach this method and still carry an error status. In that case the list
        // is emptied and the offline dialog shows the real HTTP code.
        if (response.isSuccessful) {
            // The body is copied so the stored list is independent of the response.
            eventCodes = ArrayList(response.body()!!)
            updateRecyclerView(eventCodes!!)
            checkIfGuestButtonShouldBeShown(response.body()!!)
        } else {
            Log.d(TAG,"showOfflineFragment from onEventAppsSuccess")
            clearListAdapter()
            showOfflineFragment(response.code(), OfflineScreenDialogFragment.RETRY_SYNC_APPS, offlineCallback, true, getString(R.string.offline_screen_back_button_text))
        }
        // Runs in both branches, so the loading view never stays after a response.
        hideLoadingLayout()
    }

    private fun clearListAdapter() {
        // An empty list makes updateRecyclerView show the empty state. The current adapter is left
        // in place.
        updateRecyclerView(ArrayList<EventCode>())
    }

    override fun onEventAppsSyncFailure(call: Call<List<EventCode>>, t: Throwable) {
        Log.d(TAG,"Event Apps Sync Failure")
        hideLoadingLayout()
        Log.d(TAG,"showOfflineFragment from onEventAppsSyncFailure")
        clearListAdapter()
        showOfflineFragment(OfflineScreenDialogFragment.NO_INTERNET_CONENCTION, OfflineScreenDialogFragment.RETRY_SYNC_APPS, offlineCallback, true, getString(R.string.offline_screen_back_button_text))
    }

    /**
     * A new dialog instance is built on every call, but it is shown only when no dialog with the
     * same tag exists or the existing one is not visible. This keeps repeated failures from
     * stacking dialogs.
     */
    fun showOfflineFragment(errorCode: Int, retrySyncType: String, callback: OfflineScreenDialogFragment.OfflineScreenCallback, showDismissButton: Boolean = true, backButtonText: String = "") {
        val dialog = OfflineScreenDialogFragment.newInstance(errorCode, retrySyncType, showDismissButton, backButtonText)
        dialog.setCallback(callback)
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()

        val prev: Fragment? = supportFragmentManager.findFragmentByTag("OfflineScreenDialogFragment")
        if (prev == null || !prev.isVisible) {
            dialog.show(ft, "OfflineScreenDialogFragment")
        }
    }

    /**
     * The first event with a guestConfig becomes the guest event, and the button is hidden when
     * there is none. The click listener is set in every case. Without a guest event it does
     * nothing, because demoEventCode stays null.
     */
    private fun checkIfGuestButtonShouldBeShown(eventCodeList: List<EventCode>) {
        var demoEventCode: EventCode? = null
        headerBoxButton?.visibility = View.GONE
        for(eventCode in eventCodeList) {
            if(eventCode.guestConfig == null) {
                continue
            }

            headerBoxButton?.text = eventCode.guestConfig?.startButtonTitle
            headerBoxButton?.visibility = View.VISIBLE

            enableGuestButton()
            demoEventCode = eventCode
            break
        }

        headerBoxButton?.setOnClickListener {
            demoEventCode?.let {demo->
                val languages = demo.languages
                // Same rule as the login button: more than one language opens the dialog,
                // otherwise the guest event's own code is synced.
                if (!languages.isNullOrEmpty() && languages.size > 1) {
                    showLanguageDialog(demo)
                    return@setOnClickListener
                }
                startInitialSync(demo.eventCode!!)
            }
        }
    }

    private fun resetGuestButtonText() {
        headerBoxButton?.text = getString(R.string.event_chooser_guest_button_text)
    }

    /**
     * Builds a new adapter each time. Items with a non-empty guest start button title are left out
     * of the grid, because they are offered through the header button instead. For example, from
     * [a, guest, b] the grid shows only a and b, in comparator order.
     */
    private fun updateRecyclerView(eventCodeList: ArrayList<EventCode>) {
        if(eventCodeList.isNotEmpty()){
            emptyStateLayout?.visibility = View.GONE
            eventCodeRecyclerView?.visibility = View.VISIBLE
            // The order comes from EventCodeComparator.
            val sortedEventCodes = ArrayList(eventCodeList.sortedWith(EventCodeComparator()))
            val tmpList = ArrayList<EventCode>()
            for(item in sortedEventCodes) {
                if(item.guestConfig?.startButtonTitle.isNullOrEmpty()) {
                    tmpList.add(item)
                }
            }

            eventCodeListAdapter = EventChooserListAdapter(tmpList, this)
            // Two columns per row.
            eventCodeRecyclerView?.setLayoutManager(
                GridLayoutManager(
                    this,
                    2
                )
            )
            eventCodeRecyclerView?.addItemDecoration(EventChooserListAdapter.EventChooserListItemDecoration())
            eventCodeListAdapter?.setHasStableIds(true)
            eventCodeListAdapter?.setItemClickListener(eventChooserListItemClickListener)
            eventCodeRecyclerView?.setAdapter(eventCodeListAdapter)
            eventCodeRecyclerView?.adapter?.notifyDataSetChanged()
        } else {
            eventCodeRecyclerView?.visibility = View.GONE
            emptyStateLayout?.visibility = View.VISIBLE
        }
    }

    private fun getCurrentLanguageCode(): String {
        // Returns a BCP 47 tag of the default locale, such as "de-AT".
        return Locale.getDefault().toLanguageTag()
    }

    private fun showLoginButton() {
        // The animation starts before the visibility change, so the card slides in as it appears.
        val bottomUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up)
        loginButtonCardView?.startAnimation(bottomUp)
        loginButtonCardView?.visibility = View.VISIBLE
    }

    private fun hideLoginButton() {
        val bottomDown = AnimationUtils.loadAnimation(this, R.anim.bottom_down)
        loginButtonCardView?.startAnimation(bottomDown)
        loginButtonCardView?.visibility = View.GONE
    }

    private fun showLoadingLayout() {
        // The main and loading layouts are swapped so that exactly one of them is visible.
        mainLayout?.visibility = View.GONE
        loadingLayout?.visibility = View.VISIBLE
    }

    private fun hideLoadingLayout() {
        loadingLayout?.visibility = View.GONE
        mainLayout?.visibility = View.VISIBLE
    }

    private fun disableGuestButton() {
        // The background changes together with the enabled state, so the button also looks
        // inactive.
        headerBoxButton?.background = getDrawable(R.drawable.layout_bg_rounded_corners_dark_disabled)
        headerBoxButton?.isEnabled = false
    }

    private fun enableGuestButton() {
        headerBoxButton?.background = getDrawable(R.drawable.layout_bg_rounded_corners_dark)
        headerBoxButton?.isEnabled = true
    }

    /**
     * Opens config.properties from the class loader and parses it again on every call. Returns
     * null when the key is missing, or when an IOException or Resources.NotFoundException occurs.
     */
    fun readPropertyByName(context: Context, name: String): String? {
        val res: Resources = context.getResources()
        return try {
            val inputStream =
                context.classLoader.getResourceAsStream("config.properties")
            val prop = Properties()
            prop.load(inputStream)
            prop.getProperty(name, null)
        } catch (e: Resources.NotFoundException) {
            Log.e(TAG, "Unable to find the config file: " + e.message)
            null
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open config file")
            null
        }
    }

    /**
     * Removes the proximity alerts of map items that have an enter or leave message. The broadcast
     * intent is rebuilt with the same action, extras and item id as the request code, so the
     * PendingIntent matches the registered one. FLAG_IMMUTABLE is added from API 30 on.
     */
    fun cancelProximityAlerts(context: Context) {
        if (SyncManager.mapViewItemList != null) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            for (item in SyncManager.mapViewItemList!!) {
                //If no message configured -> no proximity alert registered
                if (item.mapViewItemHeader.onEnterMessage != null || item.mapViewItemHeader.onLeaveMessage != null) {
                    val intent = Intent(context, ProximityReceiver::class.java)
                    intent.setAction("at.fenvaria.eventbert.PROXIMITY_ALERT")
                    intent.putExtra("map_item_id", item.mapViewItemHeader.id)
                    intent.putExtra("location_title", item.mapViewItemHeader.title)
                    intent.putExtra("entering_message", item.mapViewItemHeader.onEnterMessage)
                    intent.putExtra("leaving_message", item.mapViewItemHeader.onLeaveMessage)
                    val pendingIntent = if (Build.VERSION.SDK_INT >= 30) PendingIntent.getBroadcast(
                        context,
                        item.mapViewItemHeader.id.toInt(),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    ) else PendingIntent.getBroadcast(
                        context,
                        item.mapViewItemHeader.id.toInt(),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    locationManager.removeProximityAlert(pendingIntent)
                }
            }
        }
    }

    fun setToolbarStyle(toolbar: Toolbar, title: String?) {
        // Without styling from SyncManager, the toolbar keeps its layout defaults.
        if (SyncManager.styling != null) {
            val tv = toolbar.findViewById<TextView>(R.id.toolbar_title)
            tv.setTextSize(SyncManager.styling!!.navBarTitleFontSize.toFloat())
            val titleText: String = title ?: ""
            tv.text = titleText
            // The window must draw the system bar backgrounds, or setStatusBarColor has no effect.
            window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            tv.setTextColor(Color.parseColor(SyncManager.styling?.navBarTitleColor))
            toolbar.setBackgroundColor(Color.parseColor(SyncManager.styling?.navBarBackgroundColor))
            setStatusBarColor()
        }
    }

    private fun setStatusBarColor() {
        window.setStatusBarColor(
            Color.parseColor(
                SyncManager.styling?.navBarBackgroundColor
            )
        )
        // Light status bar appearance means dark icons, so a true statusBarDarkMode gives dark
        // icons on the styled background.
        if (SyncManager.styling?.statusBarDarkMode == true) {
            Log.d(this.javaClass.simpleName, "statusBarColor darkmode TRUE")
            WindowInsetsControllerCompat(window, this.findViewById(android.R.id.content))
                .setAppearanceLightStatusBars(true)
        } else {
            Log.d(this.javaClass.simpleName, "statusBarColor darkmode FALSE")
            WindowInsetsControllerCompat(window, this.findViewById(android.R.id.content))
                .setAppearanceLightStatusBars(false)
        }
    }

    companion object {
        const val BACK_BUTTON = "back_button"
        const val IGNORE_SET_EVENTCODE = "ignore_set_eventcode"
        /**
         * Same text as the "event_chosen" preference key that startInitialSync writes.
         */
        const val NEW_EVENT_CHOSEN = "event_chosen"
        const val SHOW_WARNING = "show_warning"
    }

    /**
     * Only the MENU_ITEMS result decides the outcome. The event counts as valid when its response
     * body is a non-empty list. The activity then marks correct_eventcode, returns RESULT_OK and
     * finishes. Other keys are ignored, and an empty or missing menu list keeps the activity open.
     */
    override fun onFullSyncSuccess(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        Log.d(TAG,"full Sync Success")
        var eventCodeValid = false
        syncInProgress = false
        for (key in queuedSyncs) {
            Log.d(TAG,"onFullSyncSuccess for $key")
            when (key) {
                "MENU_ITEMS" -> {
                    val menuItemSyncType = SyncTypeObject(SyncManager.SyncTypes.MENU_ITEMS)
                    if (responseMap.containsKey(menuItemSyncType.identifier)) {
                        if (responseMap[menuItemSyncType.identifier] != null) {
                            Log.d(TAG,"Success for MenuItems")
                            // Unchecked cast. The map value for this identifier is taken to be a
                            // Retrofit response of menu items.
                            val menuItemResponse = responseMap[menuItemSyncType.identifier] as Response<List<MenuItem>>
                            if (menuItemResponse.body() != null) {
                                if (!menuItemResponse.body()!!.isEmpty()) {
                                    Log.d(TAG,"response not empty")
                                    PreferenceManager.getDefaultSharedPreferences(this)
                                        .edit()
                                        .putBoolean(
                                            "correct_eventcode",
                                            true
                                        ).apply()
                                    setResult(AppCompatActivity.RESULT_OK)
                                    eventCodeValid = true
                                }
                            }
                        }
                    }
                }
            }
        }
        if(eventCodeValid) {
            Log.d(TAG,"finish")
            finish()
        }
    }

    override fun onFullSyncFailure(queuedSyncs: ArrayList<String>, responseMap: HashMap<String, Any>) {
        // syncInProgress is cleared first, so the login button works again. The offline dialog
        // only appears when MENU_ITEMS was among the queued syncs.
        syncInProgress = false
        for (key in queuedSyncs) {
            when (key) {
                "MENU_ITEMS" -> {
                    hideLoadingLayout()
                    Log.d(TAG,"showOfflineFragment from onFullSyncFailure")
                    showOfflineFragment(OfflineScreenDialogFragment.NO_INTERNET_CONENCTION, OfflineScreenDialogFragment.RETRY_SYNC_TYPE_FULL, offlineCallback, true, getString(R.string.offline_screen_back_button_text))
                }
            }
        }
    }


}
