/*
 * Turns quiz proximity broadcasts into a get-ready notification. onReceive stores the context, and
 * only an entering alert that carries a get-ready message leads to handleIntent; leaving alerts
 * are ignored. The get-ready text only gates the notification, because the title and message shown
 * come from string resources. handleIntent registers a channel, then posts a notification that
 * opens MainActivity, using the challenge id as both the request code and the notification id.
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

class QuizProximityReceiver : BroadcastReceiver() {

    /**
     * Assigned at the start of onReceive. handleIntent and createQuizProximityChannel dereference
     * it with !! or a cast, so they depend on that assignment.
     */
    var context: Context? = null

    companion object {
        const val QUIZ_PROXIMITY_ALERT: String = "at.fenvaria.eventbert.QUIZ_PROXIMITY_ALERT"

        const val CHANNEL_ID: String = "at.fenvaria.eventbert.QUIZ_PROXIMITY_CHANNEL"
        const val CHANNEL_NAME: String = "Quiz proximity notifications"

        const val NOTIFICATION_TITLE: String = "title"
        const val NOTIFICATION_MESSAGE: String = "message"

        const val CHALLENGE_ID: String = "challenge_id"
        const val QUESTION: String = "question"

        const val GET_READY_MESSAGE: String = "get_ready_message"
    }

    /**
     * Triggered by Android if proximity alert will trigger
     * sends notification if user gets close to area of interest
     *
     * @param context context the app is running in
     * @param intent includes the parameters of the triggered alert
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        var isEntering: Boolean? = null
        var getReadyMessage: String? = null

        this.context = context

        if (intent != null) {
            // Defaults to false when the key is absent, which here means no notification is
            // posted.
            isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        }
        if (intent != null) {
            getReadyMessage = intent.getStringExtra(GET_READY_MESSAGE)
        }

        Log.d(this.javaClass.simpleName, "receiving quiz proximity alert")

        // Example: an entering alert with a get-ready message posts. An entering alert without
        // one, any leaving alert, or a null intent (isEntering stays null) posts nothing.
        if (isEntering == true && getReadyMessage != null) {
            handleIntent(intent)
        }
    }

    /**
     * Creates and displays the notification to the user
     * @param intent intent to notify
     */
    private fun handleIntent(intent: Intent?) {
        var manager: NotificationManager?

        createQuizProximityChannel()

        var challengeId: Long
        var title: String? = null
        var message: String? = null

        // An intent without extras posts nothing, after the channel has already been created.
        if (intent != null && intent.extras != null) {
            // A missing challenge id defaults to 0. toInt keeps the low 32 bits, so challenge 7
            // gives request code 7 and notification id 7.
            challengeId = intent.getLongExtra(CHALLENGE_ID, 0L)
            title = context!!.getString(R.string.quiz_proximity_notification_title)
            message = context!!.getString(R.string.quiz_proximity_notification_message)
            var appIntent = Intent(context, MainActivity::class.java)
            appIntent.putExtra(NOTIFICATION_TITLE, title)
            appIntent.putExtra(NOTIFICATION_MESSAGE, message)
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is brought to
            // the front and receives the intent through onNewIntent, rather than a new instance
            // being stacked on top.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

            var appPendingIntent: PendingIntent? = null
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same challenge. From
            // API 30 the pending intent is also immutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                appPendingIntent = PendingIntent.getActivity(
                    context,
                    challengeId.toInt(),
                    appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                appPendingIntent = PendingIntent.getActivity(
                    context,
                    challengeId.toInt(),
                    appIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            }

            val defaultSound: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val icon = ConfigUtils.getNotificationIcon(context!!)

            // This channel id must match the one createQuizProximityChannel registers, which is
            // ProximityReceiver.CHANNEL_ID.
            val notification = Notification.Builder(context!!, ProximityReceiver.CHANNEL_ID)
                .setContentIntent(appPendingIntent)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context?.resources, icon))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setStyle(Notification.BigTextStyle()
                    .bigText(message))
                .setContentText(message)
                .build()

            // the challenge id is used as notification id, so we can reference it later
            manager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again for the same challenge replaces the earlier notification rather than
            // adding another.
            manager.notify(challengeId.toInt(), notification)
        }
    }

    /**
     * creates the notification channel for android (only needed when API 26 or higher)
     */
    private fun createQuizProximityChannel() {
        // The cast throws if context is null.
        val notificationManager: NotificationManager = context?.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // Registered before every post. For an id that already exists, Android keeps the user's
        // channel settings.
        val notificationChannel = NotificationChannel(
            ProximityReceiver.CHANNEL_ID,
            ProximityReceiver.CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.enableVibration(true)
        notificationChannel.setShowBadge(true)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.parseColor("#e8334a")
        notificationChannel.description = context?.getString(R.string.quiz_proximity_notification_channel_description)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
