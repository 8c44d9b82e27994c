/*
 * Turns proximity-alert broadcasts into notifications for map items. onReceive stores the context
 * in a field and reads the entering flag and the two optional messages from the intent. It calls
 * handleIntent only when the message for that direction is present. handleIntent registers the
 * channel, then posts a notification whose tap opens MainActivity with the title and chosen
 * message as extras. The map item id serves as both the pending intent's request code and the
 * notification id, so one item shows at most one proximity notification.
 */
package at.fenvaria.eventbert.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.util.ConfigUtils

class ProximityReceiver : BroadcastReceiver() {

    /**
     * Set at the start of onReceive and read by handleIntent and createProximityChannel. Both use
     * it through !! or a cast, so they must run only after onReceive has assigned a non-null
     * context.
     */
    var context: Context? = null

    companion object {
        const val PROXIMITY_ALERT: String = "at.fenvaria.eventbert.PROXIMITY_ALERT"

        const val CHANNEL_ID: String = "at.fenvaria.eventbert.PROXIMITY_CHANNEL"
        const val CHANNEL_NAME: String = "Proximity notifications"

        const val NOTIFICATION_TITLE: String = "title"
        const val NOTIFICATION_MESSAGE: String = "message"

        const val MAP_ITEM_ID: String = "map_item_id"
        const val LOCATION_TITLE: String = "location_title"

        const val ENTERING_MESSAGE: String = "entering_message"
        const val LEAVING_MESSAGE: String = "leaving_message"
    }

    /**
     * Triggered by Android if proximity alert enters or leaves
     * sends notification if user is entering and an entering message is set
     * and also if user is leaving and a leaving message is set
     *
     * @param context context the app is running in
     * @param intent includes the parameters of the triggered alert
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        var isEntering: Boolean? = null
        var enteringMessage: String? = null
        var leavingMessage: String? = null

        this.context = context

        if (intent != null) {
            // A missing entering key yields false, so such an alert is treated as leaving.
            isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        }
        if (intent != null) {
            enteringMessage = intent.getStringExtra(ENTERING_MESSAGE)
        }
        if (intent != null) {
            leavingMessage = intent.getStringExtra(LEAVING_MESSAGE)
        }

        Log.d(this.javaClass.simpleName, "receiving Proximity Alert")

        // A null intent leaves isEntering null, and nothing is posted. Example: an entering alert
        // with only a leaving message is dropped, while a leaving alert with a leaving message is
        // shown.
        if ((isEntering == true && enteringMessage != null) || isEntering == false && leavingMessage != null)
        {
            handleIntent(intent)
        }
    }

    /**
     * Creates and displays the notification to the user
     * @param intent intent to notify
     */
    private fun handleIntent(intent: Intent?) {
        var manager: NotificationManager?

        Log.d(this.javaClass.simpleName, "Handle Proximity Intent")

        createProximityChannel()

        var isEntering: Boolean
        var locationTitle: String? = null
        var enteringMessage: String? = null
        var leavingMessage: String? = null
        var message: String? = null
        var mapItemId: Long

        // An intent without extras posts nothing, although the channel has already been created
        // above.
        if (intent != null && intent.extras != null) {
            isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
            locationTitle = intent.getStringExtra(LOCATION_TITLE)
            enteringMessage = intent.getStringExtra(ENTERING_MESSAGE)
            leavingMessage = intent.getStringExtra(LEAVING_MESSAGE)
            // A missing id defaults to 0. toInt keeps the low 32 bits of the Long, so for an id
            // such as 42 the request code and the notification id are both 42.
            mapItemId = intent.getLongExtra(MAP_ITEM_ID, 0L)

            var appIntent = Intent(context, MainActivity::class.java)
            appIntent.putExtra(NOTIFICATION_TITLE, locationTitle)
            message = if (isEntering) {
                enteringMessage ?: ""
            } else if (!isEntering) {
                leavingMessage ?: ""
            } else {
                ""
            }
            appIntent.putExtra(NOTIFICATION_MESSAGE, message)

            var appPendingIntent: PendingIntent? = null
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so
            // a tap carries the newest title and message. From API 30 the pending intent is also
            // marked immutable.
            appPendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                PendingIntent.getActivity(
                    context,
                    mapItemId.toInt(),
                    appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
            } else {
                PendingIntent.getActivity(
                    context,
                    mapItemId.toInt(),
                    appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
                    )
            }

            val defaultSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // The same icon resource is used as the small icon and is decoded into the large icon
            // bitmap.
            val icon = ConfigUtils.getNotificationIcon(context!!)

            val notification = Notification.Builder(context!!, CHANNEL_ID)
                .setContentIntent(appPendingIntent)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context?.resources, icon))
                .setAutoCancel(true)
                .setContentTitle(locationTitle)
                .setStyle(Notification.BigTextStyle()
                .bigText(message))
                .setContentText(message)
                .build()

            // the map item id is used as notification id, so we can reference it later
            manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting under an id that is already shown replaces that notification instead of
            // stacking a second one.
            manager.notify(mapItemId.toInt(), notification)
        }
    }

    /**
     * creates the notification channel for android (only needed when API 26 or higher)
     */
    private fun createProximityChannel() {
        // A null context makes the cast of null to NotificationManager throw.
        val notificationManager: NotificationManager = context?.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Runs before every post, so the channel exists when the builder references CHANNEL_ID.
        // For an id that already exists, Android keeps the user's settings, such as importance.
        val notificationChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.parseColor("#e8334a")
        notificationChannel.description = context?.getString(R.string.proximity_notification_channel_description)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
