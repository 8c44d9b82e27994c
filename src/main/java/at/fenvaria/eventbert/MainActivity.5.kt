package at.fenvaria.eventbert

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import at.fenvaria.eventbert.apiclient.AccessTokenCallback
import at.fenvaria.eventbert.apiclient.AccessTokenResponse
import at.fenvaria.eventbert.apiclient.EventAppsSyncCallback
import at.fenvaria.eventbert.apiclient.FullSyncCallback
import at.fenvaria.eventbert.apiclient.LicenseCheckCallback
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.beacon.BeaconServiceStopReceiver
import at.fenvaria.eventbert.beacon.EVBBeaconService
import at.fenvaria.eventbert.data.menuitem.MenuItem
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.notification.ProximityNotificationUtils
import at.fenvaria.eventbert.util.FavoriteUtils
import at.fenvaria.eventbert.util.MyCookieHandler
import at.fenvaria.eventbert.util.PreferenceHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import retrofit2.Call
import retrofit2.Response

class MainActivity : AppCompatActivity(), NavControllerInterface, FullSyncCallback, EventAppsSyncCallback, LicenseCheckCallback {
    
    lateinit var bottomNavigationView: BottomNavigationView

    private var menuList: MutableList<MenuItem> = mutableListOf()
    private var appLinkTargetMenuItemId: Int? = null

    private var doInitialSync: Boolean = false
    private var performedLicenseCheck = false
    private var eventSwitchInProgress = false
    private var startEventChooserFromLicenseCheck = false

    private var showSplashScreenLogo = true

    companion object {
        val BASE_URL = "*"
    }

    private var fcmUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateNotificationBadgeInToolbar()
        }
    }

    /**
     * Returns the last dot-separated part of the path segment just before "/join", e.g.
     * ".../at.fenvaria.eventbert.abc/join" gives "abc". Returns null when the host or path does not
     * match, or when the segment lacks the "at.fenvaria.eventbert" prefix.
     */
    private fun checkIntentForEventCode(): String? {
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val host = data.host
                // Matching uses contains, not equality, so any host whose name includes one of
                // these strings is accepted.
                if (host != null && (host.contains("app.acme-host.example") || host.contains("www.acme-host.example") || host.contains("stg.acme-host.example") || host.contains("dev.acme-host.example"))) {
                    // The check ignores case, so "/JOIN" matches as well.
                    if (data.path.toString().endsWith("/join", true)) {
                        try {
                            val inUri = Uri.parse(data.path)
                            val segmentList = inUri.pathSegments
                            // A path with fewer than two segments throws here. The catch below
                            // turns that into a null result.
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

    private fun prepareEventSwitch(eventCode: String) {
        // Ignores new join links while a switch is already running, because every resume with the
        // same intent would otherwise start another switch.
        if (eventSwitchInProgress) return
        Log.d(javaClass.simpleName, "check intent is join link")
        if (PreferenceHelper.checkEventCodeSet(this)) {
            // Clears the intent before the dialog so the next onResume does not parse the same
            // join link again and stack a second dialog.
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
                        // If the user cancels before any menu exists, the license check that
                        // onResume skipped on the join-link path still has to run.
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

    private fun switchEvent(code: String) {
        // Writes url_key before resetUrl so the reset picks up the new event's URL.
        setIntent(null)
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        defaultSharedPreferences.edit().putString("url_key", getString(R.string.FLAVOR_URL_PREFIX) + code).apply()
        SyncManager.resetUrl(this, null)
        ProximityNotificationUtils.cancelProximityAlerts(this)
        SyncManager.setUnreadNotification(false, this)
        PreferenceHelper.clearOnboardingVersion(this)
        PreferenceHelper.clearSubscribedCalendars(this)
        // Favourite cookies are removed using the favourites list, so this must run before
        // clearFavorites empties that list.
        MyCookieHandler.removeAllFavouriteCookies(FavoriteUtils.loadFavorites(this), this)
        FavoriteUtils.clearFavorites(this)
        SyncFlagManager.clearAllSyncFlagsAndTimestamps(this)
        DatabaseHandler.clearAllTables(this)
        defaultSharedPreferences.edit().putBoolean("event_chosen", true).apply()
        // Stays true until the token request fails. Nothing shown here clears it on success.
        eventSwitchInProgress = true
        SyncManager.getToken(
            object : AccessTokenCallback {
                override fun onAccessTokenSuccess(call: Call<AccessTokenResponse>, response: Response<AccessTokenResponse>, context: Context) {
                    Log.d(javaClass.simpleName, "EventChooser onAccessTokenSuccess")
                    // The URL is reset again, this time with the new token, before the full sync
                    // starts.
                    SyncManager.resetUrl(this@MainActivity, SyncManager.getAccessToken()?.token)
                    SyncManager.startFullSync(this@MainActivity, SyncManager.getAccessToken(), false)
                }

                override fun onAccessTokenFailure(call: Call<AccessTokenResponse>, t: Throwable, context: Context) {
                    setEventSwitchInProgress(false)
                }
            },
            this
        )
    }

    /**
     * When navigateInstantly is false, the target is only stored and onResume selects it. Only the
     * first four menuList entries are on the bar; later ones go through the "more" item.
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
                // Entries from index 4 on are treated as living on the "more" page. A list of four
                // or fewer has none.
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
                    // Tells the "more" page which entry to open once it is selected.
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

    override fun onResume() {
        Log.d(javaClass.simpleName, "onResume")
        MyApplication.mainActivityResumed()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val returnFromIntentChooser = sharedPreferences.getBoolean("return_from_intent_chooser", false)
        val eventCodeFromIntent = checkIntentForEventCode()
        // On a join link this returns early. Sync, license check, app-link navigation and beacon
        // ranging wait for a later resume.
        if (eventCodeFromIntent != null) {
            prepareEventSwitch(eventCodeFromIntent)
            super.onResume()
            return
        }
        if (returnFromIntentChooser) {
            Log.d(javaClass.simpleName, "onResume start intent chooser")
            // Removes the flag before opening the chooser so it opens only once.
            sharedPreferences.edit().remove("return_from_intent_chooser").apply()
            startEventChooser(false, false)
        }
        SyncManager.setFilesDir(filesDir)
        SyncManager.readData(this)
        try {
            SyncManager.generateKey()
        } catch (e: Exception) {
            // Key generation failure is only logged, and the resume continues.
            Log.d(javaClass.simpleName, "AndroidKeystore key generation failed!")
        }
        val newData = sharedPreferences.getBoolean(PreferenceHelper.NEW_DATA_KEY, false)
        if (newData) {
            // The menu is rebuilt before the flag is removed, so a crash in between rebuilds it
            // again on the next resume.
            initMenu()
            PreferenceHelper.removeNewDataFlag(this)
        }
        Log.d(javaClass.simpleName, "")
        if (!returnFromIntentChooser) {
            checkIntent()
            if (appLinkTargetMenuItemId != null) {
                Log.d(javaClass.simpleName, "execute appLinkTargetMenuItemId")
                // Applied only once, then cleared together with the intent, so later resumes do
                // not jump back to the target.
                bottomNavigationView.selectedItemId = appLinkTargetMenuItemId!!
                appLinkTargetMenuItemId = null
                setIntent(null)
            }
        }

        Log.d(javaClass.simpleName, "start event chooser from license check: $startEventChooserFromLicenseCheck")
        if (startEventChooserFromLicenseCheck) {
            startEventChooserFromLicenseCheck = false
            startEventChooser(false, false, true)
        }
        Log.d(javaClass.simpleName, "onResume - performedLicenseCheck: $performedLicenseCheck")
        // Runs on every resume until the stored license is valid.
        if (!PreferenceHelper.isLicenseValid(this)) {
            checkLicense()
        }
        checkAndStartBeaconRanging()
        super.onResume()
    }

    private fun checkAndStartBeaconRanging() {
        var hasRequiredPermissions = false

        // From Android 12 on, Bluetooth scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older
        // versions use BLUETOOTH and BLUETOOTH_ADMIN. Both branches also require fine and coarse
        // location.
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
            // Only the first styling row's event app decides whether tracking runs.
            val eventApp = stylingList.first().eventApp
            val beaconTrackingFrequency = eventApp?.beacon_tracking_frequency ?: 0
            val beaconTrackingMaxCount = eventApp?.beacon_tracking_max_beacon_count ?: 0
            // A zero or missing frequency or max count disables tracking.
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
            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            // Both strings must be ISO offset date-times; parse throws on any other format.
            val startTrackingDate = ZonedDateTime.parse(beaconTrackingStartDate, formatter)
            val endTrackingDate = ZonedDateTime.parse(beaconTrackingEndDate, formatter)
            val currentDate = ZonedDateTime.now()

            // Both ends of the window are inclusive.
            if (!currentDate.isBefore(startTrackingDate) && !currentDate.isAfter(endTrackingDate)) {
                val serviceIntent = Intent(applicationContext, EVBBeaconService::class.java)
                application.startForegroundService(serviceIntent)
                scheduleBeaconServiceTermination()
            } else {
                Log.d(javaClass.simpleName, "not in tracking period - wont start tracking")
            }
        }
    }

    fun scheduleBeaconServiceTermination() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(applicationContext, BeaconServiceStopReceiver::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a new alarm replaces the earlier one instead of adding another.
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
            // Exact alarms need permission from Android 12 on. Without it, the inexact set() may
            // fire later than cancelTime.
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

    override fun onPause() {
        MyApplication.mainActivityPaused()
        super.onPause()
        Log.d(javaClass.simpleName, "onPause")
    }

    override fun onStart() {
        Log.d(javaClass.simpleName, "onStart")
        super.onStart()
        if (SyncFlagManager.getQuizInProgressFlag(this)) {
            // A running quiz cancels the initial sync requested by the previous onStop.
            doInitialSync = false
        }
        // Registered here and unregistered in onStop, so the badge updates only while the activity
        // is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(fcmUpdateReceiver, IntentFilter("update_intent"))
    }

    override fun onStop() {
        Log.d(javaClass.simpleName, "onStop")
        super.onStop()
        if (checkEventCodeSet()) {
            // Requests a sync for the next start only when an event is configured.
            doInitialSync = true
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmUpdateReceiver)
    }

    override fun onDestroy() {
        Log.d(javaClass.simpleName, "onDestroy")
        PreferenceHelper.removeFcmDeviceUpdated(this)
        showSplashScreenLogo = true
        SyncManager.setFrontpageSetup(false)
        // Undoes the registrations made in initCallbacks so SyncManager keeps no reference to a
        // destroyed activity.
        SyncManager.deregisterFullSyncCallback(this)
        SyncManager.deregisterEventAppsSyncCallback(this, true)
        SyncManager.deregisterFcmUpdateCallback()
        SyncManager.deregisterLicenseCheckCallback(this)
        super.onDestroy()
    }

    private fun initCallbacks() {
        SyncManager.registerFullSyncCallback(this)
        SyncManager.registerEventAppSyncCallback(this, true)
        SyncManager.registerLicenseCheckCallback(this)
    }

}
