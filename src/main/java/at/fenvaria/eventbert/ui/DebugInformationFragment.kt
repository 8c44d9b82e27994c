/*
 * Shows a scrolling Compose screen of diagnostic values and lets the user e-mail them. The values
 * are the device ID, push token, build data, app version, host, auth token, permission states, and
 * sync and notification timestamps. onCreate reads the back-button flag from the arguments, and
 * onCreateView hosts the Compose content. DebugInfoComposeWrapper both gathers each value and
 * draws it, storing most of them in the public fields as it goes. sendDebugMail later turns those
 * fields into a mail body through getSendableInfoText. The mail therefore holds whatever the last
 * composition computed, and empty strings if no composition has run yet.
 */
package at.fenvaria.eventbert.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncFlagManager
import at.fenvaria.eventbert.apiclient.SyncManager
import at.fenvaria.eventbert.database.DatabaseHandler
import at.fenvaria.eventbert.ui.compose.HexToJetpackColor
import at.fenvaria.eventbert.ui.compose.TopBar
import at.fenvaria.eventbert.util.ConfigUtils
import at.fenvaria.eventbert.util.PreferenceHelper
import at.fenvaria.eventbert.util.VersionUtils
import java.util.Date

class DebugInformationFragment : Fragment() {

    /**
     * Each field starts empty and is overwritten on every composition with the exact text shown on
     * screen. getSendableInfoText reads these fields, so the screen and the mail stay in step only
     * because composition writes them first.
     */
    var deviceId: String = ""
    var fcmToken: String = ""
    var combinedModelVersion: String = ""
    var appVersion: String = ""
    var appName: String = ""
    var appCode: String = ""
    var currentHost: String = ""
    var alternateAgendaUrl: String = ""
    var tokenValue: String = ""
    var tokenExpireTimestamp: String = ""
    var syncTimestampsString: String = ""
    var notificationTimestamps: String = ""

    /**
     * Set from the FRAGMENT_BACK argument in onCreate and stays true when the fragment has no
     * arguments or the key is absent.
     */
    private var backEnabled: Boolean = true

    /**
     * When the fragment was created without arguments, the apply block is skipped and backEnabled
     * keeps its initial true.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        arguments?.apply {
            backEnabled = getBoolean(FRAGMENT_BACK, true)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is built entirely in Compose from the fragment's context, so no XML layout is
        // inflated into the container.
        return ComposeView(requireContext()).apply {
            setContent {
                DebugInfoComposeWrapper()
            }
        }
    }

    /**
     * Data gathering happens inside composition, not in a view model. Every recomposition repeats
     * all reads from preferences, SyncManager, the database and the OS, and rewrites the fields.
     */
    @Composable
    private fun DebugInfoComposeWrapper() {
        // With synced styling present, both colors come from its hex values through
        // HexToJetpackColor. Otherwise the bar shows black text on the app's primary color. The !!
        // uses below require getColor to return a non-null Color in the styling case.
        val titleTextColor: Color?
        val titleBgColor: Color?

        if (SyncManager.styling != null) {
            titleTextColor = HexToJetpackColor.getColor(SyncManager.styling?.navBarTitleColor)
            titleBgColor =
                    HexToJetpackColor.getColor(SyncManager.styling?.navBarBackgroundColor)
        } else {
            titleTextColor = Color.Black
            titleBgColor = colorResource(R.color.colorPrimary)
        }

        // The top bar's back action goes straight to the activity's onBackPressed rather than to
        // this fragment's manager.
        Scaffold(
            topBar = {
                TopBar(
                    title = getString(R.string.settings_debug_title),
                    titleColor = titleTextColor!!,
                    backgroundColor = titleBgColor!!,
                    actions = {},
                    onBackPressed = { requireActivity().onBackPressed() }
                )
            }
        ) {
            // SpaceBetween on the outer column pushes the send button to the bottom, while the
            // inner column holds all the scrolling text.
            Column(
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxHeight()
                    .padding(start = 10.dp, end = 10.dp)
            ) {
                // weight(1f, false) lets the scrolling column take at most the space the button
                // leaves, without forcing it to fill that space. Short content stays compact and
                // long content scrolls, with the button always visible.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .weight(1f, false)
                ) {
                    Text(getString(R.string.settings_debug_information_disclaimer) + "\n")
                    // Each value is assigned to its field first and then shown, so the Text and
                    // the mail body use the same string.
                    deviceId = PreferenceHelper.getDeviceId(requireContext()).toString() ?: "none"
                    Text("Device ID: $deviceId")
                    fcmToken = PreferenceHelper.getFCMToken((requireContext()))
                    Text("FCM token: $fcmToken")
                    val androidVersion = android.os.Build.VERSION.SDK_INT
                    val model = android.os.Build.MODEL
                    val manufacturer = android.os.Build.MANUFACTURER
                    val release = android.os.Build.VERSION.RELEASE
                    combinedModelVersion =
                        "Android SDK version: $androidVersion\nManufacturer: $manufacturer\nModel: $model"
                    Text(combinedModelVersion)
                    appVersion = "${VersionUtils.getVersionName(requireContext())} / ${
                        VersionUtils.getVersionCode(requireContext())
                    }"
                    Text("App version: $appVersion")
                    appName = ConfigUtils.getFlavorProperty(ConfigUtils.PRODUCT_FLAVOR).toString()
                    Text("App name: $appName")
                    // A whitelabel app always reports the literal "Whitelabel". Otherwise the
                    // stored original event code is used, or "none" if there is none.
                    appCode =
                        if (PreferenceHelper.isWhitelabelApp(requireContext())) {
                            "Whitelabel"
                        } else {
                            PreferenceHelper.getOriginalEventCode(requireContext()) ?: "none"
                        }
                    Text("App code: $appCode")
                    // The fallbacks differ on purpose for the reader: "null" here and for the
                    // token, "none" for the agenda URL and app code.
                    currentHost = SyncManager.getCurrentHostUrl(requireContext()) ?: "null"
                    Text("Current Host: $currentHost")
                    alternateAgendaUrl =
                        SyncManager.styling?.eventApp?.custom_agenda_sync_url ?: "none"
                    Text("Alternate Agenda: $alternateAgendaUrl")
                    // A null token result makes both the token and its expiry display as "null".
                    // The expiry is shown as the raw value's toString, not as a formatted date.
                    val tokenData = SyncManager.getValidToken(requireContext())
                    tokenValue = tokenData?.token ?: "null"
                    tokenExpireTimestamp = tokenData?.expiryTimestamp?.toString() ?: "null"
                    Text("token: $tokenValue")
                    Text("token expire date: $tokenExpireTimestamp\n")

                    // Check ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION
                    val accessFineLocation = android.Manifest.permission.ACCESS_FINE_LOCATION
                    val fineLocationGranted = checkPermissionGranted(accessFineLocation)

                    val accessCoarseLocation = android.Manifest.permission.ACCESS_COARSE_LOCATION
                    val coarseLocationGranted = checkPermissionGranted(accessCoarseLocation)

                    // Permission results go only to the screen and are not stored in any field, so
                    // getSendableInfoText leaves them out of the mail.
                    Text("Permissions:")
                    Text("$accessFineLocation: $fineLocationGranted")
                    Text("$accessCoarseLocation: $coarseLocationGranted")

                    // Check POST_NOTIFICATIONS and SCHEDULE_EXACT_ALARM for Android 13 (API level 33) and up only
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        val postNotification = android.Manifest.permission.POST_NOTIFICATIONS
                        val postNotificationGranted = checkPermissionGranted(postNotification)

                        // Like POST_NOTIFICATIONS, this permission is queried only inside the API
                        // 33 branch, so older devices show neither line.
                        val scheduleExcactAlarm =
                            android.Manifest.permission.SCHEDULE_EXACT_ALARM
                        val exactAlarmGranted = checkPermissionGranted(scheduleExcactAlarm)
                        Text("$postNotification: $postNotificationGranted")
                        Text("$scheduleExcactAlarm: $exactAlarmGranted")
                    }

                    // Check BLUETOOTH and BLUETOOTH_ADMIN
                    val bluetooth = android.Manifest.permission.BLUETOOTH
                    val bluetoothGranted = checkPermissionGranted(bluetooth)

                    val bluetoothAdmin = android.Manifest.permission.BLUETOOTH_ADMIN
                    val bluetoothAdminGranted = checkPermissionGranted(bluetoothAdmin)
                    Text("$bluetooth: $bluetoothGranted")
                    Text("$bluetoothAdmin: $bluetoothAdminGranted")

                    // Check BLUETOOTH_SCAN and BLUETOOTH_CONNECT on Android 12 (API level 31) and up only
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // These two runtime Bluetooth permissions are listed only on API 31 and
                        // up. The legacy BLUETOOTH and BLUETOOTH_ADMIN lines above appear on every
                        // version.
                        val bluetoothScan = android.Manifest.permission.BLUETOOTH_SCAN
                        val bluetoothScanGranted = checkPermissionGranted(bluetoothScan)

                        val bluetoothConnect = android.Manifest.permission.BLUETOOTH_CONNECT
                        val bluetoothConnectGranted = checkPermissionGranted(bluetoothConnect)
                        Text("$bluetoothScan: $bluetoothScanGranted")
                        Text("$bluetoothConnect: $bluetoothConnectGranted")
                    }

                    // The divider's 10dp height makes it a thick separator between the permission
                    // block and the sync timestamps.
                    Divider(modifier = Modifier.height(10.dp))

                    val menuItemSyncTime = SyncFlagManager.getMenuItemSyncTimestamp(requireContext())
                    // Date.time is epoch milliseconds. A missing timestamp concatenates as the
                    // text "null" rather than being skipped. Each composition starts the text anew.
                    syncTimestampsString = "MENU_ITEMS: " + menuItemSyncTime?.time + " \n"
                    val stylingItemSyncTime = SyncFlagManager.getStylingSyncTimestamp(requireContext())
                    syncTimestampsString += "STYLING_ITEM: " + stylingItemSyncTime?.time + " \n"
                    val agendaItemsSyncTime = SyncFlagManager.getAgendaSyncTimestamp(requireContext())
                    syncTimestampsString += "AGENDA_ITEMS: " + agendaItemsSyncTime?.time + " \n"
                    val mapViewItemsSyncTime = SyncFlagManager.getMapSyncTimestamp(requireContext())
                    syncTimestampsString += "MAP_VIEW_ITEMS: " + mapViewItemsSyncTime?.time + " \n"
                    val roomItemsSyncTime = SyncFlagManager.getRoomSyncTimestamp(requireContext())
                    syncTimestampsString += "ROOM_ITEMS: " + roomItemsSyncTime?.time + "\n\n"

                    // IDs are sorted ascending so the list keeps a stable order across
                    // recompositions. For example, blog IDs [7, 3] give "Blog(3): …\nBlog(7): …\n"
                    // followed by one blank line. An empty ID list leaves blogItemsTime empty, so
                    // no extra blank line is added.
                    val blogIds = DatabaseHandler.getDB().blogDao().getNonDeletedBlogIdsAsync().sorted()
                    var blogItemsTime = ""
                    blogIds.forEach() {
                        val timestamp = SyncFlagManager.getBlogSyncTimestamp(it, requireContext())
                        blogItemsTime += "Blog($it): " + timestamp?.time + "\n"
                    }
                    if (blogItemsTime.isNotEmpty()) {
                        syncTimestampsString += blogItemsTime + "\n"
                    }

                    // Calendar IDs are converted with toLong only for the timestamp lookup and are
                    // printed in their original form. The same pattern applies to timeline IDs
                    // below.
                    val calendarIds =
                        DatabaseHandler.getDB().calendarDao().getNonDeletedCalendarIdsAsync().sorted()
                    var calendarItemsTime = ""
                    calendarIds.forEach {
                        val timestamp =
                            SyncFlagManager.getCalendarSyncTimestamp(it.toLong(), requireContext())
                        calendarItemsTime += "Calendar($it): " + timestamp?.time + "\n"
                    }
                    if (calendarItemsTime.isNotEmpty()) {
                        syncTimestampsString += calendarItemsTime + "\n"
                    }

                    val timelineIds =
                        DatabaseHandler.getDB().timelineDao().getNonDeletedTimelineIdsAsync().sorted()
                    var timelineItemsTime = ""
                    timelineIds.forEach {
                        val timestamp =
                            SyncFlagManager.getTimelineSyncTimestamp(it.toLong(), requireContext())
                        timelineItemsTime += "Timeline($it): " + timestamp?.time + "\n"
                    }
                    if (timelineItemsTime.isNotEmpty()) {
                        syncTimestampsString += timelineItemsTime + "\n"
                    }

                    // syncTimestampsString already ends in a blank line from the last non-empty
                    // section, so no spacing is added after it.
                    Text("Sync timestamps: \n$syncTimestampsString")

                    Divider(modifier = Modifier.height(10.dp))

                    // The -1 here fills the same argument that the per-ID lookups below fill with
                    // a blog, calendar or timeline ID. These three global lines are added whatever
                    // value comes back, whereas the per-ID lines skip a result of -1.
                    var refreshType = "refreshAllData"
                    var timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                        refreshType,
                        -1,
                        requireContext()
                    )
                    // Date treats the value as epoch milliseconds, and its string form uses the
                    // device's default time zone. The text can therefore differ between devices
                    // for the same stored value.
                    var date = Date(timestamp)
                    // This plain assignment, not +=, resets the notification text on each
                    // composition before the appends below.
                    notificationTimestamps = "$refreshType: $date" + "\n"

                    refreshType = "refreshAgenda"
                    timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                        refreshType,
                        -1,
                        requireContext()
                    )
                    date = Date(timestamp)
                    notificationTimestamps += "$refreshType: $date" + "\n"

                    refreshType = "refreshMapViewItems"
                    timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                        refreshType,
                        -1,
                        requireContext()
                    )
                    date = Date(timestamp)
                    notificationTimestamps += "$refreshType: $date" + "\n\n"

                    // Only IDs whose lookup returns something other than -1 get a line. An ID list
                    // where every lookup returns -1 adds nothing after the blank line written
                    // above. The same ID lists from the sync section are reused, so both sections
                    // cover the same items.
                    if (blogIds.isNotEmpty()) {
                        blogIds.forEach {
                            refreshType = "refreshBlog"
                            timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                                refreshType,
                                it,
                                requireContext()
                            )
                            if (timestamp != -1L) {
                                date = Date(timestamp)
                                notificationTimestamps += "$refreshType($it): $date" + "\n"
                            }
                        }
                    }

                    if (calendarIds.isNotEmpty()) {
                        calendarIds.forEach {
                            refreshType = "refreshCalendar"
                            timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                                refreshType,
                                it.toLong(),
                                requireContext()
                            )
                            if (timestamp != -1L) {
                                date = Date(timestamp)
                                notificationTimestamps += "$refreshType($it): $date" + "\n"
                            }
                        }
                    }

                    if (timelineIds.isNotEmpty()) {
                        timelineIds.forEach {
                            refreshType = "refreshTimeline"
                            timestamp = PreferenceHelper.retrieveNotificationTypeTimestamp(
                                refreshType,
                                it.toLong(),
                                requireContext()
                            )
                            if (timestamp != -1L) {
                                date = Date(timestamp)
                                notificationTimestamps += "$refreshType($it): $date" + "\n"
                            }
                        }
                    }

                    Text("Notification timestamps: \n$notificationTimestamps")
                }

                // The button reuses the title bar's background and text colors, so it follows the
                // synced styling just like the top bar.
                Button(
                    onClick = { sendDebugMail() },
                    colors =
                            ButtonDefaults.buttonColors(
                                backgroundColor = titleBgColor!!
                            ),
                    modifier = Modifier
                        .padding(vertical = 4.dp)
                        .height(56.dp)
                        .fillMaxWidth()
                ) {
                    Text(
                        text = getString(R.string.settings_send_debug_info),
                        color = titleTextColor!!
                    )
                }
            }
        }
    }

    /**
     * Builds the mail body in the same order as the screen, without the disclaimer and permission
     * lines. The body is built only from the fields, so it reflects the most recent composition.
     */
    private fun getSendableInfoText(): String {
        var infoText: String = "Device ID: $deviceId \n"
        infoText += "FCM token: $fcmToken \n"
        infoText += "$combinedModelVersion \n"
        infoText += "App version: $appVersion \n"
        infoText += "App name: $appName \n"
        infoText += "App code: $appCode \n"
        infoText += "Current Host: $currentHost \n"
        infoText += "Alternate Agenda: $alternateAgendaUrl \n"
        infoText += "token: $tokenValue \n"
        infoText += "token expire date: $tokenExpireTimestamp \n"
        infoText += "\n"
        infoText += "Sync timestamps: \n"
        infoText += "$syncTimestampsString"
        infoText += "\n"
        infoText += "Notification timestamps: \n$notificationTimestamps"

        return infoText
    }

    /**
     * Address precedence: the flavor's feedback address is used first, then the string-resource
     * fallback if that is null or empty. A non-empty feedbackMail from the synced styling
     * overrides both. For example, a flavor address plus a styling feedbackMail sends to the
     * styling address.
     */
    private fun sendDebugMail() {
        var address = ConfigUtils.getFlavorProperty(ConfigUtils.FEEDBACK_EMAIL_ADDRESS)
        if (address.isNullOrEmpty()) {
            address = getString(R.string.feedbackEmailFallback)
        }
        if (SyncManager.styling?.eventApp?.feedbackMail?.isNotEmpty() == true) {
            address = SyncManager.styling?.eventApp?.feedbackMail!!
        }

        val messageText = getSendableInfoText()

        // The subject is percent-encoded with Uri.encode because it contains brackets and spaces.
        // This mailto URI serves only to pick e-mail handlers through the selector.
        val uriText =
            "mailto:" + address +
                    "?subject=" + Uri.encode("[$appName] Android Support Information") +
                    "&body=" + Uri.parse(messageText)

        val uri = Uri.parse(uriText)
        // SENDTO selector restricts the chooser to e-mail apps
        val selectorIntent = Intent(Intent.ACTION_SENDTO)
        selectorIntent.data = uri
        // Recipient, subject and body reach the mail app as ACTION_SEND extras. EXTRA_EMAIL must
        // be an array, even for one address.
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf((address)))
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "[$appName] Android Support Information")
        sendIntent.putExtra(Intent.EXTRA_TEXT, messageText)

        sendIntent.selector = selectorIntent

        // With no activity able to handle the chooser, the exception is caught and only its stack
        // trace is printed. The user gets no on-screen feedback.
        try {
            requireContext().startActivity(
                Intent.createChooser(
                    sendIntent,
                    getString(R.string.settings_send_debug_info)
                )
            )
        } catch (e: android.content.ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * ContextCompat.checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED, and the
     * comparison turns that into true or false for display.
     */
    private fun checkPermissionGranted(permission: String): Boolean {
        val permissionGranted = ContextCompat.checkSelfPermission(requireContext(), permission)
        return permissionGranted == PackageManager.PERMISSION_GRANTED
    }

    /**
     * FRAGMENT_BACK is the shared key that newInstance writes and onCreate reads, so both must use
     * this constant.
     */
    companion object {
        val FRAGMENT_BACK = "showBackButton"

        /**
         * Passing null stores true, the same default onCreate applies when the key is missing.
         */
        fun newInstance(fragmentBack: Boolean?) =
                DebugInformationFragment().apply {
                    arguments =
                            Bundle().apply {
                                putBoolean(FRAGMENT_BACK, fragmentBack ?: true)
                            }
                }
    }
}
